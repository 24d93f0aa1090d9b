/*
 * A RecyclerView holder for one page rendered by a bundled HTML asset in an ObservableWebView. Its
 * constructor enables JavaScript and DOM storage, confines the view to local file and content
 * access, and blocks network loads. load() fetches the asset URL, and callers can use needLoad to
 * track whether that still has to happen.
 */
package com.elvavia.pdfreader.articlefragment

import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.pdfreader.R

class RxeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var webView: ObservableWebView = itemView.findViewById(R.id.webview)
    var url = "file:///android_asset/@elvavia-com/reader-xml-entity/dist/index-delimobi-android.html#current"
    /**
     * Starts true for a new holder; this class never changes it, so callers must manage it.
     */
    var needLoad = true

    init {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            blockNetworkLoads = true                 // Block access to network
            allowFileAccessFromFileURLs = false      // disable cross access from file
            allowUniversalAccessFromFileURLs = false
        }
        // This is a static setting, so it applies to every WebView in the process and is
        // re-applied each time a holder is created.
        WebView.setWebContentsDebuggingEnabled(false)
    }

    fun load() {
        webView.loadUrl(url)
    }
}
