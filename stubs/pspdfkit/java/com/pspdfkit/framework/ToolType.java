// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the kinds of annotation creation tool.
package com.pspdfkit.framework;

public enum ToolType {
    FREETEXT_ANNOTATIONS, FREETEXT_CALLOUT_ANNOTATIONS
}
