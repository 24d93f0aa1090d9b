// Stand-in for the PSPDFKit PDF SDK (not to be had): how a page is fitted in the view.
package com.pspdfkit.configuration.page;

public enum PageFitMode {
    FIT_TO_SCREEN, FIT_TO_WIDTH
}
