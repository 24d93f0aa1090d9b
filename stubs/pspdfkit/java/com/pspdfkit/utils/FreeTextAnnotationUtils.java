// Stand-in for the PSPDFKit PDF SDK (not to be had): what free text annotations are resized by.
package com.pspdfkit.utils;

/**
 * Has no methods, unlike PSPDFKit's class, which resizes the box with resizeToFitText.
 */
public final class FreeTextAnnotationUtils {
    /** How one side of the box follows its text. */
    public enum ScaleMode {
        FIXED, SCALE
    }
}
