// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the content of a page's view.
package com.pspdfkit.framework.views.page;

public interface PageContentView {
    PageLayout getParentView();
}
