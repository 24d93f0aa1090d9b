// Stand-in for the PSPDFKit PDF SDK (not to be had): the kinds of annotation.
package com.pspdfkit.annotations;

public enum AnnotationType {
    NOTE, FILE, SOUND, HIGHLIGHT, STRIKEOUT, UNDERLINE, SQUIGGLY, REDACT, FREETEXT, LINE, POLYGON, POLYLINE, CIRCLE, SQUARE,
    INK, STAMP, WIDGET, LINK
}
