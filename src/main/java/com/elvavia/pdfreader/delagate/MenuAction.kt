/*
 * Menu control: toggles it with optional animation and delay, and reports horizontal or vertical
 * swipes at a point.
 */
package com.elvavia.pdfreader.delagate

import android.graphics.PointF

interface MenuAction {
    fun toggleMenu(animated: Boolean, delay: Long = 0)
    fun horizontalSwipe(point: PointF)
    fun verticalSwipe(point: PointF)
}
