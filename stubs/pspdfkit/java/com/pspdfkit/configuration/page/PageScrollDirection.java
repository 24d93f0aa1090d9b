// Stand-in for the PSPDFKit PDF SDK (not to be had): the direction pages are turned in.
package com.pspdfkit.configuration.page;

public enum PageScrollDirection {
    HORIZONTAL, VERTICAL
}
