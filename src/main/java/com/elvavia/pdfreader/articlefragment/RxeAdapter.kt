/*
 * Adapter that gives each article one web view page, with the count taken from the client. All
 * pages share the weakly held client, the script bridge delegate and one scroll listener. That
 * listener sets canSwipe from horizontal clamping, and PagerRecyclerView reads the flag. A
 * "hideHighlight" or "fontSize" payload only sends a script command; any other bind reloads the
 * entity into a loaded page or calls holder.load for a fresh one.
 */
package com.elvavia.pdfreader.articlefragment

import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView

import androidx.recyclerview.widget.RecyclerView

import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.delagate.JavascriptActionDelegate

import java.lang.ref.WeakReference

class RxeAdapter(private val webViewClient: WeakReference<ArticleXmlFragmentWebViewClient>) : RecyclerView.Adapter<RxeViewHolder>() {

    var jsDelegate: JavascriptActionDelegate? = null

    /**
     * Written by the over-scroll listener and cleared on each touch-down by PagerRecyclerView.
     */
    var canSwipe: Boolean = false

    private val scrollListener = object : ObservableWebView.OnScrollChangedCallback {
        override fun onScroll(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
            canSwipe = clampedX
        }
    }

    override fun getItemCount(): Int {
        return webViewClient.get()?.numberOfArticle ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RxeViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_rxe, parent, false)

        // Static call that turns off remote debugging for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false)

        return RxeViewHolder(view)
                .also {
                    configureWebView(it)
                }
    }

    override fun onViewRecycled(holder: RxeViewHolder) {
        // Detaches the client and scroll listener so a recycled view stops calling back until
        // bound again.
        holder.webView.webViewClient = null
        holder.webView.removeOnScrollChangedCallback()
        super.onViewRecycled(holder)
    }

    override fun onBindViewHolder(holder: RxeViewHolder, position: Int) {
        configureWebView(holder)

        holder.webView.tag = position
        holder.webView.addJavascriptInterface(jsDelegate, "android_interface")
        holder.webView.addOnScrollChangedCallback(scrollListener)

        // needLoad is set by the payload overload, which runs before this one through
        // super.onBindViewHolder.
        if (holder.needLoad) webViewClient.get()?.let {
            // A non-null url means the page is already loaded, so only the entity is pushed.
            if (holder.webView.url != null) it.loadEntity(position,holder.webView)
            else holder.load()
        }
    }

    override fun onBindViewHolder(holder: RxeViewHolder, position: Int, payloads: MutableList<Any>) {
        configureWebView(holder)
        holder.needLoad = true

        // Only the first payload is read; an unknown payload leaves needLoad true and the page
        // reloads.
        if (payloads.isNotEmpty()) {
            webViewClient.get()?.let {
                when (payloads.first() as? String) {
                    "hideHighlight" -> {
                        holder.needLoad = false
                        it.hideHighlight(holder.webView)
                    }
                    "fontSize" -> {
                        holder.needLoad = false
                        it.fontSize(it.fontSize,holder.webView)
                    }
                }
            }

        }

        super.onBindViewHolder(holder, position, payloads)
    }

    private fun configureWebView(holder: RxeViewHolder) {
        // The bridge is removed here so onBindViewHolder can add it again with the current
        // jsDelegate.
        holder.webView.removeJavascriptInterface("android_interface")
        holder.webView.webViewClient = null
        holder.webView.webViewClient = webViewClient.get()
    }

    fun clear() {
        // Clears the client, then the reference, so getItemCount returns 0 afterwards.
        webViewClient.get()?.clear()
        webViewClient.clear()
    }
}
