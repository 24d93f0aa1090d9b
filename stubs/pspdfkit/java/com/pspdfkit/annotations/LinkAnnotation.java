// Stand-in for the PSPDFKit PDF SDK (not to be had): a link on a page.
package com.pspdfkit.annotations;

import android.graphics.RectF;

import com.pspdfkit.annotations.actions.Action;

public class LinkAnnotation extends Annotation {
    private final Action action;

    public LinkAnnotation(int pageIndex, RectF boundingBox, Action action) {
        super(pageIndex, boundingBox);
        this.action = action;
    }

    /** What the link does, or null when it does nothing the stand-in knows. */
    public Action getAction() {
        return action;
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.LINK;
    }

    /** Links are read from the document's pages. */
    @Override
    public boolean isAttached() {
        return true;
    }
}
