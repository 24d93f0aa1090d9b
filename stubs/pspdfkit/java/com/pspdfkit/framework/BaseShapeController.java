// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): keeps a shape delegate in step with its annotation.
package com.pspdfkit.framework;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.pspdfkit.annotations.Annotation;

public class BaseShapeController<ShapeDelegate extends Shape> {
    protected final ShapeDelegate delegate;

    BaseShapeController(ShapeDelegate delegate) {
        this.delegate = delegate;
    }

    public void updateViewMatrix(PointF viewMatrixOffset, Matrix viewMatrix, float pdfToScreenMatrixScale) {
    }

    public void setCallback(Shape.Callback callback) {
        delegate.setCallback(callback);
    }

    /** True when the delegate changed: the stand-in takes nothing but points from annotations. */
    public boolean updateFromAnnotation(Annotation sourceAnnotation, Matrix viewMatrix, float pdfToScreenMatrixScale, boolean recreateForceOverlay) {
        return false;
    }
}
