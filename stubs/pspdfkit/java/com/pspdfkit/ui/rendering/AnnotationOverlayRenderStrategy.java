// Stand-in for the PSPDFKit PDF SDK (not to be had): chooses how each annotation is drawn over its page.
package com.pspdfkit.ui.rendering;

import com.pspdfkit.annotations.Annotation;

public interface AnnotationOverlayRenderStrategy {
    Strategy getOverlayRenderStrategy(Annotation annotation);

    enum Strategy {
        AP_STREAM_RENDERING, PLATFORM_RENDERING
    }
}
