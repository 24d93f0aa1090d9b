// Stand-in for the PSPDFKit PDF SDK (not to be had): a PdfFragment's annotation configurations.
package com.pspdfkit.annotations.configuration;

import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

public class AnnotationConfigurationRegistry {
    /** The configuration of that type for the tool, or null: the stand-in has none. */
    public <T> T get(AnnotationTool tool, AnnotationToolVariant variant, Class<T> type) {
        return null;
    }
}
