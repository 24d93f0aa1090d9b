// Stand-in for the PSPDFKit PDF SDK (not to be had): the tools that create annotations.
package com.pspdfkit.ui.special_mode.controller;

/**
 * Has only two tools, where PSPDFKit's enum has many more, such as INK and HIGHLIGHT.
 */
public enum AnnotationTool {
    FREETEXT, FREETEXT_CALLOUT
}
