/*
 * Keeps a points-based shape delegate, in view coordinates, in step with an annotation's PDF
 * points, and converts the delegate's points back to PDF coordinates. updateFromAnnotation runs
 * the base update and then a points update that skips work while the hash of the annotation's
 * point list is unchanged; updateViewMatrix clears that hash so the next update recomputes. The
 * remaining methods forward to the delegate or compare its style with given values.
 */
package com.pspdfkit.framework;

import android.graphics.Matrix;
import android.graphics.PointF;

import androidx.core.util.Pair;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.BorderEffect;
import com.pspdfkit.annotations.BorderStyle;
import com.pspdfkit.annotations.LineEndType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Controller that keeps the points of an annotation in sync with its shape delegate.
 */
public class ShapeAnnotationController<ShapeDelegate extends PointsShape> extends BaseShapeController<ShapeDelegate> {

    /**
     * Hash of the PDF point list last converted; 0 forces the next update to recompute.
     */
    private int lastPointsHash;

    /* package */ ShapeAnnotationController(ShapeDelegate delegate) {
        super(delegate);
    }

    @Override
    public void updateViewMatrix(PointF viewMatrixOffset, Matrix viewMatrix, float pdfToScreenMatrixScale) {
        // Reset the hash to ensure that the next
        // update will recalculate the potentially
        // new points.
        lastPointsHash = 0;
        super.updateViewMatrix(viewMatrixOffset, viewMatrix, pdfToScreenMatrixScale);
    }

    public final void setEditing(boolean isEditing) {
        delegate.setEditing(isEditing);
    }

    public final void commitPoints() {
        delegate.commitPoints();
    }

    @Override
    public void setCallback(Shape.Callback callback) {
        delegate.setCallback(callback);
    }

    @Override
    public boolean updateFromAnnotation(Annotation sourceAnnotation, Matrix viewMatrix, float pdfToScreenMatrixScale, boolean recreateForceOverlay) {
        final boolean didUpdate = super.updateFromAnnotation(sourceAnnotation, viewMatrix, pdfToScreenMatrixScale, recreateForceOverlay);
        // Non-short-circuit | so the points are refreshed even when the base update already
        // reported a change.
        return didUpdate | updatePoints(sourceAnnotation, viewMatrix, pdfToScreenMatrixScale, recreateForceOverlay);
    }

    private boolean updatePoints(Annotation sourceAnnotation, Matrix viewMatrix, float pdfToScreenMatrixScale, boolean recreateForceOverlay) {
        final List<PointF> pdfPoints = AnnotationUtils.getPoints(sourceAnnotation);
        // List hash codes combine the element hashes in order, so an unchanged point list is
        // skipped.
        if (lastPointsHash == pdfPoints.hashCode()) {
            return false;
        }

        lastPointsHash = pdfPoints.hashCode();

        // Calculate the proper scaling for the non PDF coordinates.
        final Matrix adjustedFor72dpiViewMatrix = new Matrix(viewMatrix);
        final float inverseScale = 1f / pdfToScreenMatrixScale;
        // Undoes the PDF-to-screen scale: with a scale of 2 the view matrix is post-scaled by 0.5,
        // halving every converted coordinate.
        adjustedFor72dpiViewMatrix.postScale(inverseScale, inverseScale);

        // Transform all points to the view coordinates.
        final List<PointF> overlayPoints = new ArrayList<>(pdfPoints.size());
        for (PointF pdfPoint : pdfPoints) {
            PointF viewPoint = new PointF();
            TransformationUtils.convertPdfPointToView(pdfPoint, viewPoint, adjustedFor72dpiViewMatrix);
            overlayPoints.add(viewPoint);
        }

        // Only update if the list of points is different than the internal list.
        final List<PointF> internalPoints = delegate.getPoints();
        // With fewer than two internal points the delegate is always reset, even when the lists
        // are equal.
        if (internalPoints.size() < 2 || !overlayPoints.equals(internalPoints)) {
            delegate.setPoints(overlayPoints);
            // The delegate applies the new points right away only when recreation is requested.
            if (recreateForceOverlay) {
                delegate.applyChanges();
            }

            return true;
        }

        return false;
    }

     public final void applyChanges() {
         delegate.applyChanges();
     }

     /**
      * Reverses updatePoints: each delegate point is multiplied by the factor, e.g. (10, 20) with
      * factor 2 becomes (20, 40), and is then converted from view to PDF coordinates.
      */
     protected List<PointF> getScaledPoints(Matrix viewMatrix, float previousZoomedScaleFactor) {
         final List<PointF> pdfPoints = new ArrayList<>(delegate.getPoints().size());
         // Calculate the proper scaling for the non PDF coordinates.
         for (PointF p : delegate.getPoints()) {
             final PointF viewPoint = new PointF();
             viewPoint.set(p.x * previousZoomedScaleFactor, p.y * previousZoomedScaleFactor);

             // Transform all points to PDF coordinates.
             TransformationUtils.convertViewPointToPdf(viewPoint, viewMatrix);
             pdfPoints.add(viewPoint);
         }
         return pdfPoints;
    }

    public boolean matchesStyle(int color, int fillColor, float alpha, BorderStyle border, BorderEffect effect,
                                float effectIntensity, List<Integer> dashArray, float borderWidth, Pair<LineEndType, LineEndType> lineEnds) {
        // Floats are compared exactly, and the dash array and line ends with Objects.equals, so
        // null matches only null.
        return
                delegate.getColor() == color &&
                delegate.getFillColor() == fillColor &&
                delegate.getAlpha() == alpha &&
                delegate.getBorderStyle() == border &&
                delegate.getBorderEffect() == effect &&
                delegate.getBorderEffectIntensity() == effectIntensity &&
                Objects.equals(delegate.getDashArray(), dashArray) &&
                delegate.getBorderWidth() == borderWidth &&
                Objects.equals(delegate.getLineEnds(), lineEnds);
    }
}
