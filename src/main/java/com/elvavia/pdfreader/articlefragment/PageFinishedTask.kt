/*
 * Marks the client's current table-of-contents entity in the page through rxe.setCurrentEntity,
 * reporting to JsLogCallback.instance, then reveals the web view.
 */
package com.elvavia.pdfreader.articlefragment

import android.view.View
import android.webkit.WebView

/**
 * Once the table of contents is drawn, marks the entity being read in it and shows it.
 */
internal class PageFinishedTask(private val client: ArticleXmlFragmentWebViewClient, private val webView: WebView) : Runnable {
    override fun run() {
        // With no current entity no script runs, but the web view is still made visible.
        client.currentTocEntity?.let { entityId ->
            webView.evaluateJavascript("rxe.setCurrentEntity(\"$entityId\")", JsLogCallback.instance)
        }
        webView.visibility = View.VISIBLE
    }
}
