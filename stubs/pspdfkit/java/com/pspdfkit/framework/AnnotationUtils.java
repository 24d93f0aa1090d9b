// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): what can be done with an annotation.
package com.pspdfkit.framework;

import android.graphics.PointF;

import com.pspdfkit.annotations.Annotation;

import java.util.ArrayList;
import java.util.List;

public final class AnnotationUtils {
    public static boolean isSelectable(Annotation annotation) {
        return AnnotationTypes.isSupportedType(annotation.getType());
    }

    /** The stand-in's annotations carry no lock flags. */
    public static boolean isUnlocked(Annotation annotation) {
        return true;
    }

    /** The annotation's points in PDF coordinates: the stand-in keeps none. */
    public static List<PointF> getPoints(Annotation annotation) {
        return new ArrayList<>();
    }
}
