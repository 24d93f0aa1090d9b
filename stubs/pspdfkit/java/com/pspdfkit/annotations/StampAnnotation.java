// Stand-in for the PSPDFKit PDF SDK (not to be had): a stamp, drawn from a bitmap if it has one.
package com.pspdfkit.annotations;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class StampAnnotation extends Annotation {
    private final Bitmap bitmap;

    public StampAnnotation(int pageIndex, RectF boundingBox, Bitmap bitmap) {
        super(pageIndex, boundingBox);
        this.bitmap = bitmap;
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.STAMP;
    }
}
