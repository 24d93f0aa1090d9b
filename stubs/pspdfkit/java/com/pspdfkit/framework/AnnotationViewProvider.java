// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): hands out and takes back annotation views.
package com.pspdfkit.framework;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.ui.rendering.AnnotationOverlayRenderStrategy;

public interface AnnotationViewProvider {
    AnnotationView<?> createAnnotationView(Annotation annotation, AnnotationOverlayRenderStrategy.Strategy annotationRenderStrategy);

    /** Whether the view still suits its annotation. */
    boolean matchesAnnotation(AnnotationView<?> annotationView);

    void recycleAnnotationView(AnnotationView<?> annotationView);
}
