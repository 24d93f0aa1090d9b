// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): PDF to view coordinates and back.
package com.pspdfkit.framework;

import android.graphics.Matrix;
import android.graphics.PointF;

public final class TransformationUtils {
    /** Sets viewPoint to pdfPoint mapped by pdfToView. */
    public static void convertPdfPointToView(PointF pdfPoint, PointF viewPoint, Matrix pdfToView) {
        float[] p = {pdfPoint.x, pdfPoint.y};
        pdfToView.mapPoints(p);
        viewPoint.set(p[0], p[1]);
    }

    /** Maps point, in place, back through pdfToView. */
    public static void convertViewPointToPdf(PointF point, Matrix pdfToView) {
        Matrix viewToPdf = new Matrix();
        pdfToView.invert(viewToPdf);
        float[] p = {point.x, point.y};
        viewToPdf.mapPoints(p);
        point.set(p[0], p[1]);
    }

    public static float convertViewLengthToPdf(float length, Matrix pdfToView) {
        return length / pdfToView.mapRadius(1f);
    }
}
