// Stand-in for the PSPDFKit PDF SDK (not to be had): how pages are turned.
package com.pspdfkit.configuration.page;

public enum PageScrollMode {
    PER_PAGE, CONTINUOUS
}
