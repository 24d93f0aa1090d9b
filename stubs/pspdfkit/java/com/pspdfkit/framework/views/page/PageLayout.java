// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): the view of one page in the document view.
package com.pspdfkit.framework.views.page;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.pspdfkit.document.PdfDocument;

public abstract class PageLayout extends FrameLayout {
    public PageLayout(Context context) {
        super(context);
    }

    public abstract State getState();

    public abstract PageEditor getPageEditor();

    public abstract DocumentView getParentView();

    /** Sets out (a new matrix when null) to map PDF to view coordinates, and returns it. */
    public abstract Matrix getPdfToViewTransformation(Matrix out);

    public interface State {
        PdfDocument getDocument();

        int getPageIndex();

        float getZoomScale();
    }

    /** Edits the annotations selected on the page. */
    public interface PageEditor {
        boolean onTouchEvent(MotionEvent event);

        void refresh();

        void deselectAnnotations(boolean animate, boolean save);
    }

    /** The view of all pages. */
    public interface DocumentView {
        void scrollToRect(RectF pdfRect, int pageIndex, long duration, boolean zoom);
    }
}
