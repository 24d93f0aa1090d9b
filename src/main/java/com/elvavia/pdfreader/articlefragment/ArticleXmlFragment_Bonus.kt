/*
 * Extension functions that relay playback time to the article pages. A negative time clears
 * highlights by sending "hideHighlight" payloads through the adapter. A non-negative time goes
 * straight to the web view of the current page.
 */
package com.elvavia.pdfreader.articlefragment

import android.webkit.WebView
import android.widget.RelativeLayout

import com.elvavia.pdfreader.R

fun ArticleXmlFragment.currentTimeInterval(time: Long) {
    activity?.findViewById<PagerRecyclerView>(R.id.recyclerView)?.let {
        if (time < 0) {
            // Covers the pages before, at and after the current one: currentPosition 5 updates 4,
            // 5 and 6.
            it.adapter?.notifyItemRangeChanged(currentPosition - 1, 3, "hideHighlight")
        } else {
            // Expects each item's root to be a RelativeLayout with the WebView as its first child;
            // milliseconds become seconds, so 2500 becomes 2.5.
            val current = (linearLayoutManager.findViewByPosition(currentPosition)) as? RelativeLayout
            current?.let { relativeLayout ->
                (relativeLayout.getChildAt(0) as WebView).let { webView ->
                    webViewClient?.timeInterval(time.toFloat() / 1000, webView)
                }
            }
        }
    }
}

fun ArticleXmlFragment.hideHighlight() {
    activity?.findViewById<PagerRecyclerView>(R.id.recyclerView)?.let {
        val position = linearLayoutManager.findFirstVisibleItemPosition()

        // Every item is rebound, visible or not.
        it.adapter?.let { adapter ->
            adapter.notifyItemRangeChanged(0, adapter.itemCount, "hideHighlight")
        }
    }
}
