// Stand-in for the PSPDFKit PDF SDK (not to be had): an annotation on a page, with its area in
// PDF coordinates (top above bottom).
package com.pspdfkit.annotations;

import android.graphics.RectF;

public abstract class Annotation {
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

    public RectF getBoundingBox(RectF out) {
        out.set(boundingBox);
        return out;
    }

    public abstract AnnotationType getType();

    /** Whether the annotation is on a page of a document: new ones are not (the stand-in adds none). */
    public boolean isAttached() {
        return false;
    }

    /** The stand-in draws no appearance streams: always null. */
    public Object getAppearanceStreamGenerator() {
        return null;
    }
}
