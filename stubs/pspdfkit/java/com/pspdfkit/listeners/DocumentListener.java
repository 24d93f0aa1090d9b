// Stand-in for the PSPDFKit PDF SDK (not to be had): what a PdfFragment tells about its document.
package com.pspdfkit.listeners;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.PdfDocument;

/**
 * Four callbacks only; PSPDFKit's interface has more, such as save and zoom callbacks.
 */
public interface DocumentListener {
    default void onDocumentLoaded(PdfDocument document) {
    }

    default void onDocumentLoadFailed(Throwable exception) {
    }

    /**
     * A tap on the page, at pagePosition in PDF coordinates, on clickedAnnotation if any; true
     * when the listener has handled it, so the fragment does not follow the link itself.
     */
    default boolean onPageClick(PdfDocument document, int pageIndex, MotionEvent event, PointF pagePosition, Annotation clickedAnnotation) {
        return false;
    }

    default void onPageChanged(PdfDocument document, int pageIndex) {
    }
}
