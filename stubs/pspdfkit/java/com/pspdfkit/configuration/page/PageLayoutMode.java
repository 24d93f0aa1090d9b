// Stand-in for the PSPDFKit PDF SDK (not to be had): how pages are laid out side by side.
package com.pspdfkit.configuration.page;

public enum PageLayoutMode {
    AUTO, SINGLE, DOUBLE
}
