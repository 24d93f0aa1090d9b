/*
 * A WebView that passes over-scroll events to at most one listener. Adding a listener replaces the
 * previous one, and removing it leaves none. RxeAdapter uses it to learn when a page has reached a
 * horizontal edge.
 */
package com.elvavia.pdfreader.articlefragment

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class ObservableWebView : WebView {
    private var scrollCallback: OnScrollChangedCallback? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
    }

    /**
     * Runs when a scroll hits the content bounds; clampedX is true when the horizontal position
     * was held at an edge.
     */
    protected override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        scrollCallback?.onScroll(scrollX, scrollY, clampedX, clampedY)
    }

    fun addOnScrollChangedCallback(onScrollChangedCallback: OnScrollChangedCallback) {
        scrollCallback = onScrollChangedCallback
    }

    fun removeOnScrollChangedCallback() {
        scrollCallback = null
    }

    interface OnScrollChangedCallback {
        fun onScroll(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean)
    }
}
