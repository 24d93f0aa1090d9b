/*
 * Shows the help tutorial, an HTML page from the app assets, in a full-screen WebView and lets
 * that page drive the activity. The activity registers itself as the JavaScript object
 * android_interface, so the page can call closeHelp to finish or hasReachedLastPage to log
 * completion, while tutorial_begin is logged on each onCreate. onDestroy removes that bridge and
 * the client again.
 */
package com.elvavia.pdfreader

import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.elvavia.logger.Logger

class HelpActivity : AppCompatActivity(){
    @JavascriptInterface
    fun closeHelp(){
        finish()
    }

    @JavascriptInterface
    fun hasReachedLastPage(){
        Logger.tutorial("tutorial_complete")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        val webView = findViewById<WebView>(R.id.webview)
        if(webView != null){
            val settings = webView.settings
            settings.javaScriptEnabled = true
            settings.useWideViewPort = true
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
            settings.loadWithOverviewMode = true
            // Only methods marked @JavascriptInterface, here closeHelp and hasReachedLastPage, are
            // reachable from page script under this name.
            webView.addJavascriptInterface(this, "android_interface")
            WebView.setWebContentsDebuggingEnabled(false)
            webView.loadUrl("file:///android_asset/@elvavia-com/pdf-reader-help/iframe_navigation.html")
            webView.webViewClient = (object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    // Runs each time a page load ends, so the page's changeBodyPosition function
                    // exists by then.
                    webView.evaluateJavascript("changeBodyPosition()", null)
                }
            })
        }
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Logger.tutorial("tutorial_begin")
    }

    override fun onDestroy() {
        super.onDestroy()
        val webView = findViewById<WebView>(R.id.webview)
        if(webView != null){
            webView.removeJavascriptInterface("android_interface")
            webView.webViewClient = null
        }
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_down)
    }

    override fun onResume() {
        super.onResume()
        overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out)
    }
}
