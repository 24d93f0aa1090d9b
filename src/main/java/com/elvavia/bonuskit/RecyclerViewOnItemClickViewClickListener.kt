/*
 * Turns taps on RecyclerView rows into onItemViewClick calls with the tapped child's adapter
 * position, using a GestureDetector that has this object as its listener. Click handling is
 * delegated to the listener passed in, which is resolved once at construction, so both weak
 * references and their referents must be non-null then or the constructor throws. After release
 * drops the references and the detector, no touch is intercepted.
 */
package com.elvavia.bonuskit

import android.content.Context
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

class RecyclerViewOnItemClickViewClickListener(
    context:  WeakReference<Context>?,
    viewClickListener: WeakReference<OnItemViewClickListener>?
):
    RecyclerView.OnItemTouchListener, OnItemViewClickListener by viewClickListener!!.get()!!,
    GestureDetector.SimpleOnGestureListener()

{
    private var gestureDetector: GestureDetector?
    private var context: WeakReference<Context>?= context
    private var viewClickListener: WeakReference<OnItemViewClickListener>?= viewClickListener


    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Only events over a child reach the detector; a single tap's ACTION_UP counts as handled
        // because onSingleTapUp returns true, and returning true takes that event from the
        // RecyclerView.
        gestureDetector?.let { detector ->
            rv.findChildViewUnder(e.x,e.y)?.let {child ->
                if(detector.onTouchEvent(e) && e.action == MotionEvent.ACTION_UP){
                    onItemViewClick(rv.getChildAdapterPosition(child))
                    return true
                }
            }
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

    }

    fun release(){
        context?.clear()
        viewClickListener?.clear()
        context=null
        viewClickListener=null

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            gestureDetector?.setContextClickListener(null)
            gestureDetector?.setOnDoubleTapListener(null)
        }
        gestureDetector = null
    }

    init {
        // This must stay after the property initializers above; otherwise context is still null
        // and the !! throws.
        gestureDetector = GestureDetector(this.context!!.get(), this)
    }

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        return true
    }

    override fun onDoubleTap(e: MotionEvent?): Boolean {
        return true
    }
}
