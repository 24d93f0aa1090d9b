package com.elvavia.hybridwebapp.activity

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Default [WebViewClient] for [OtherWebActivity] and [SummaryActivity]
 * It makes the loading view visible when it loads, and hide it when its finished
 */
open class OtherWebClient(private val waitingView : View) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Shown at every page start and hidden at every finish, so the view follows the latest
        // load.
        waitingView.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        waitingView.visibility = View.GONE
    }

}
