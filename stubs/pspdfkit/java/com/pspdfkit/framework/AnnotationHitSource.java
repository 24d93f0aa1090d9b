// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the annotations a hit test looks at.
package com.pspdfkit.framework;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.pspdfkit.annotations.Annotation;

import java.util.List;

public interface AnnotationHitSource {
    List<Annotation> getAnnotationsAt(MotionEvent event, Matrix toPdfCoordinates);

    boolean containsAnnotation(Annotation annotation);
}
