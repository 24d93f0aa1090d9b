// Stand-in for the PSPDFKit PDF SDK's internals (not to be had): a GestureDetector that also tells of the finger lifted.
package com.pspdfkit.framework.views.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TouchGestureDetector {
    private final GestureDetector detector;
    private final GestureListener listener;

    public TouchGestureDetector(Context context, GestureListener listener) {
        this.listener = listener;
        detector = new GestureDetector(context, listener);
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = detector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            listener.onUp(event);
        }
        return handled;
    }

    public static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public void onUp(MotionEvent event) {
        }
    }
}
