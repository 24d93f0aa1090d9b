/*
 * A RecyclerView that takes scroll gestures from its web view pages only when the adapter's
 * canSwipe flag says a page hit a horizontal edge. Each touch-down clears the flag, so a new
 * gesture first scrolls the page. The adapter must be an RxeAdapter, or the casts throw.
 */
package com.elvavia.pdfreader.articlefragment

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

class PagerRecyclerView : RecyclerView {
    private var gestureDetector: GestureDetector? = null


    constructor(context: Context) : super(context) {
        setupGestureDetector()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupGestureDetector()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setupGestureDetector()
    }


    private fun setupGestureDetector() {
        gestureDetector = GestureDetector(context, ScrollDetector())
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Clearing on touch-down keeps an edge reached in an earlier gesture from making this one
        // swipe the list.
        if (event.action == MotionEvent.ACTION_DOWN) {
            (adapter as RxeAdapter).canSwipe = false
        }
        // Once the page reports it is at a horizontal edge (canSwipe), a scroll gesture is claimed
        // by the list instead of the web view.
        return gestureDetector!!.onTouchEvent(event) || super.onInterceptTouchEvent(event)
    }

    inner class ScrollDetector : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true makes the detector's onTouchEvent report the event as handled, so
         * onInterceptTouchEvent claims the gesture for the list.
         */
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            return (adapter as RxeAdapter).canSwipe
        }
    }
}
