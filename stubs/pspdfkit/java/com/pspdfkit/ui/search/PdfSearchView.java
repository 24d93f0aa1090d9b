// Stand-in for the PSPDFKit PDF SDK (not to be had): a search over a document that can be cleared.
package com.pspdfkit.ui.search;

public interface PdfSearchView {
    /** Empties the query and the results. */
    void clear();
}
