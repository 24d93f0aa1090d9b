// Stand-in for the PSPDFKit PDF SDK (not to be had): the line of an annotation's border.
package com.pspdfkit.annotations;

public enum BorderStyle {
    NONE, SOLID
}
