// Stand-in for the PSPDFKit PDF SDK (not to be had): the PdfFragment of documents shared through its server.
package com.pspdfkit.instant.ui;

import com.pspdfkit.ui.PdfFragment;

/**
 * Adds nothing to PdfFragment here, unlike PSPDFKit's, which works with documents synced through
 * an Instant server.
 */
public class InstantPdfFragment extends PdfFragment {
}
