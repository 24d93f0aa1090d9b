/*
 * An open activity that enables JavaScript and sets up both web clients before loading. The
 * loading view is handed to the web client. Subclasses may override loadWebView to load something
 * other than the extra.
 */
package com.elvavia.hybridwebapp.activity

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.elvavia.hybridwebapp.R

/**
 * Shows another web screen: by default the URL of the extra [URL_TO_LOAD].
 */
open class OtherWebActivity : AppCompatActivity() {

    protected lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_web)

        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = OtherWebClient(findViewById(R.id.loadingView))
        webView.webChromeClient = OtherChromeClient(this)

        // Called last, so the first load already goes through both clients.
        loadWebView()
    }

    open fun loadWebView() {
        // With no extra, nothing is loaded.
        intent.getStringExtra(URL_TO_LOAD)?.let { webView.loadUrl(it) }
    }

    companion object {
        const val URL_TO_LOAD = "URL_TO_LOAD"
    }
}
