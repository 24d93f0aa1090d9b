/*
 * Turns taps on a RecyclerView's rows into item positions. Touches pass through
 * onInterceptTouchEvent to a GestureDetector, and a handled up event over a child is reported to
 * the weakly held listener. release() clears both weak references and the detector, and after that
 * every touch is ignored.
 */
package com.elvavia.pdfreader

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

class RecyclerViewOnItemClickListener(private val contextRef: WeakReference<Context>, private val listenerRef: WeakReference<OnItemListener>) : GestureDetector.SimpleOnGestureListener(), RecyclerView.OnItemTouchListener,
    OnItemListener {
    private var gestureDetector: GestureDetector?

    init {
        gestureDetector = GestureDetector(contextRef.get(), this)
    }

    /**
     * Returns true only for an up event over a child that the detector reports as handled, after
     * it sends that child's adapter position to onItemClick. Touches between rows, or after
     * release(), return false.
     */
    private fun handleTouch(rv: RecyclerView, e: MotionEvent): Boolean {
        if (gestureDetector == null) return false
        val childView = rv.findChildViewUnder(e.x, e.y)
        if (childView != null && gestureDetector!!.onTouchEvent(e)) {
            val action = e.action
            if (action == MotionEvent.ACTION_UP) {
                onItemClick(rv.getChildAdapterPosition(childView))
                return true
            }
        }
        return false
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent) = handleTouch(rv, e)

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    fun release() {
        contextRef.clear()
        listenerRef.clear()
        gestureDetector = null
    }

    // Remap events from the SimpleOnGestureListener
    override fun onSingleTapUp(e: MotionEvent) = true

    // Listener
    override fun onItemClick(position: Int) { listenerRef.get()?.onItemClick(position) }

    override fun onDoubleTap(e: MotionEvent) = true
}
