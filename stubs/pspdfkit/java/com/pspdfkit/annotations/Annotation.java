// Stand-in for the PSPDFKit PDF SDK (not to be had): an annotation on a page, with its area in
// PDF coordinates (top above bottom).
package com.pspdfkit.annotations;

import android.graphics.RectF;

public class Annotation {
    private final int pageIndex;
    private final RectF boundingBox;

    public Annotation(int pageIndex, RectF boundingBox) {
        this.pageIndex = pageIndex;
        this.boundingBox = boundingBox;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public RectF getBoundingBox() {
        return new RectF(boundingBox);
    }
}
