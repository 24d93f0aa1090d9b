/*
 * Implements a floating button that can be dragged around its window and still be clicked. Touches
 * reach onTouch through onInterceptTouchEvent or through the view's own touch listener while it is
 * attached. A move shifts x and y by the raw-coordinate change and clamps the result to the
 * visible area, minus the navigation bar and the display cutout. A release near the down point
 * counts as a click, and that click reaches the inner button only if the point lies on it.
 */
package com.elvavia.bonuskit

import android.content.Context
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout

import kotlin.math.roundToInt

open class RemoteView: FrameLayout, View.OnTouchListener {
    private var downX: Float=0F
    private var downY: Float=0F

    /**
     * Coordinates of the touch event
     */
    private var lastX: Float=0F
    private var lastY: Float=0F
    internal var container: RelativeLayout? = null
    private var moved= false
    /**
     * Half-width in pixels of the square around the down point inside which a release still counts
     * as a tap.
     */
    private val movedDeltaDetect = resources.getDimensionPixelSize(R.dimen.move_delta_detect)

    internal var btn: Button?=null

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle)

   /**
    * Runs on inflation from layout XML: forces a fixed size from dimension resources, finds the
    * button and container, and places the view at 50, 300 pixels.
    */
   override fun onFinishInflate() {
        super.onFinishInflate()
        val width = resources.getDimensionPixelSize(R.dimen.remote_width)
        val height = resources.getDimensionPixelSize(R.dimen.remote_height)
        layoutParams = ViewGroup.LayoutParams(width,height)
        btn = findViewById(R.id.btn_remote)
        container = findViewById(R.id.remote_container)
        y = 300F
        x = 50F
    }

    open fun setImageResource(id: Int){
        btn?.setBackgroundResource(id)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setOnTouchListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        setOnTouchListener(null)
        setOnClickListener(null)
    }

    open fun loadImage(type: String){
        // Audio and follow-text bonuses get the audio icon; every other type name gets the link
        // icon.
        if(type == BonusType.PLAYAUDIO.name || type==BonusType.FOLLOWTEXT.name) {
            setImageResource(R.drawable.remote_audio)
        }
        else{
            setImageResource(R.drawable.remote_link)
        }
    }

    /**
     * Every event but the release goes through onTouch, so a drag that starts on the button still
     * moves the view. Once moved, the gesture is taken from the children; a release that is not
     * taken reaches the button, which clicks itself.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let {
            if (it.action != MotionEvent.ACTION_UP) onTouch(this, it)
        }
        // Once a drag has started, the gesture goes to this view instead of the children, so the
        // button under the finger does not react as well.
        if(moved) return true
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouch(v: View, event: MotionEvent):Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastX=event.rawX
                downX = lastX
                lastY=event.rawY
                downY = lastY
                moved = false
            }
            MotionEvent.ACTION_MOVE -> {
                moved = true
                // Moves by the raw-coordinate change since the last event, then clamps. The last point is
                // reset each time, so deltas are incremental.
                var position = PointF(x, y)
                position.x+= event.rawX-lastX
                position.y+= event.rawY-lastY
                position = position.replaceIfOutOfSafeInsets()
                x = position.x
                y = position.y
                lastX = event.rawX
                lastY = event.rawY
            }
            MotionEvent.ACTION_UP -> {
                val fromX = downX.roundToInt()
                val toX = lastX.roundToInt()
                val fromY = downY.roundToInt()
                val toY = lastY.roundToInt()
                // The release is judged at the last move point. With movedDeltaDetect 10 and a
                // down at (100,100), a last move at (108,95) is within ±10 on both axes, so a
                // click is tried. A last move at (115,100) leaves moved true, so nothing is
                // clicked.
                if(toX<=fromX+movedDeltaDetect && toX >= fromX-movedDeltaDetect && toY<=fromY+movedDeltaDetect && toY >= fromY-movedDeltaDetect)
                    moved = false
                if(!moved)callOnClick(Point(toX,toY))
            }
        }
        return true
    }

    open fun callOnClick(point: Point){
        btn?.let { buttonClicked(it, point) }
    }
    /**
     * Compares a point in screen coordinates, like rawX and rawY, with the view's on-screen
     * rectangle and clicks only on a hit.
     */
    fun buttonClicked(view: View, point: Point){
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val rect = Rect(location[0], location[1], location[0]+view.width, location[1]+view.height)
        if(rect.contains(point.x, point.y)){
            view.callOnClick()
        }
    }

    /**
     * Here width and height are the view's, and a quarter of the view may hang past each edge.
     * With a 1080×1920 visible rect, a 200×200 view and no navigation bar, x is clamped to
     * -50..930 and y to -50..1770. Right and bottom are applied last, so they win when the area is
     * too small.
     */
    private fun PointF.replaceIfOutOfSafeInsets(): PointF{
        var x = this.x
        var y = this.y
        var rect = Rect(
            0, 0, rootView.width,
            rootView.height
        )
        rootView.getGlobalVisibleRect(rect)
        rect.right-=width*3/4 + getNavBarWidth()
        rect.left-=width/4
        rect.top-=height/4
        rect.bottom-=height*3/4 + getNavBarHeight()
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // shrink the allowed area by the display cutout safe insets
            rootWindowInsets?.displayCutout?.let {
                rect = Rect(
                    rect.left + it.safeInsetLeft,
                    rect.top + it.safeInsetTop,
                    rect.right - it.safeInsetRight,
                    rect.bottom - it.safeInsetBottom
                )
            }
        }
        if (y < rect.top)
            y=rect.top.toFloat()
        if (x < rect.left)
            x=rect.left.toFloat()
        if (x > rect.right)
            x=rect.right.toFloat()
        if (y > rect.bottom)
            y=rect.bottom.toFloat()
        return PointF(x,y)
    }

    /**
     * Reads the framework's navigation bar height by name and counts it only when the root view
     * reaches below the window's visible frame; otherwise 0.
     */
    private fun getNavBarHeight():Int{
        val resources = context.resources;
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0 && navBarIsBelowOfContent()) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    private fun getNavBarWidth():Int{
        val resources = context.resources;
        val id = resources.getIdentifier("navigation_bar_width", "dimen", "android");
        if (id > 0 && navBarIsRightOfContent()) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    private fun navBarIsRightOfContent():Boolean {
        val appUsableSize = Rect()
        rootView.getWindowVisibleDisplayFrame(appUsableSize);
        return rootView.width > appUsableSize.right
    }

    private fun navBarIsBelowOfContent():Boolean {
        val appUsableSize = Rect()
        rootView.getWindowVisibleDisplayFrame(appUsableSize);
        return rootView.height > appUsableSize.bottom
    }
}
