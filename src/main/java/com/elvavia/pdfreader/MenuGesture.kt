/*
 * Turns raw gestures into menu actions and forwards each one to the MenuAction delegate, which it
 * also implements by plain pass-through. A confirmed single tap toggles the menu animated with
 * delay 200, and a fling becomes a horizontal or vertical swipe reported at its starting point.
 */
package com.elvavia.pdfreader

import android.graphics.PointF
import android.view.GestureDetector
import android.view.MotionEvent

import com.elvavia.pdfreader.delagate.MenuAction

import kotlin.math.abs

class MenuGesture internal constructor(private val delegate: MenuAction
) : GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, MenuAction {
    override fun onDown(e: MotionEvent?): Boolean { return true }

    override fun onLongPress(e: MotionEvent?) {
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent?) {}
    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        return true }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        if(e1 != null && e2 != null){
            val diffY = e1.y - e2.y
            val diffX = e1.x - e2.x

            // Direction is not checked: from (100,500) to (120,300) at velocityY 800, diffY 200
            // beats diffX -20, so verticalSwipe gets (100,500); a mostly vertical fling under 100
            // px or 100 px/s does nothing but still returns true.
            if (abs(diffX) > abs(diffY)) {
                horizontalSwipe(PointF(e1.x, e1.y))
            }
            else if (abs(diffY) > 100 && abs(velocityY) > 100) {
                verticalSwipe(PointF(e1.x, e1.y))
            }

            return true
        }
        return false
    }

    override fun onDoubleTap(e: MotionEvent?): Boolean {
        return false
    }

    override fun onDoubleTapEvent(e: MotionEvent?): Boolean {
        return false
    }

    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        toggleMenu(true, 200)
        return true
    }

    override fun toggleMenu(animated: Boolean, delay: Long) {
        delegate.toggleMenu(animated,delay)
    }

    override fun horizontalSwipe(point:PointF) {
        delegate.horizontalSwipe(point)
    }

    override fun verticalSwipe(point: PointF) {
        delegate.verticalSwipe(point)
    }
}
