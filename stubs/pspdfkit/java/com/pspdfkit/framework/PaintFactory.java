// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the paints shapes are drawn with.
package com.pspdfkit.framework;

import android.graphics.Paint;

public final class PaintFactory {
    public static Paint createStrokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }
}
