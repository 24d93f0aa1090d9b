// Stand-in for the PSPDFKit PDF SDK (not to be had): what is drawn at the end of a line.
package com.pspdfkit.annotations;

public enum LineEndType {
    NONE
}
