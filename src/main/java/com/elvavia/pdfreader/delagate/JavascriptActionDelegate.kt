/*
 * JavaScript-facing action callbacks, each defaulting to a no-op so implementers override only
 * what they need; only the two click methods carry @JavascriptInterface.
 */
package com.elvavia.pdfreader.delagate

import android.webkit.JavascriptInterface

interface JavascriptActionDelegate {
    @JavascriptInterface
    fun onItemClicked(json: String) {}

    @JavascriptInterface
    fun onLinkClicked(href: String) {}

    fun onTipActionClicked(json: String) {}

    fun onTipShow(json: String) {}

    fun onTipHide(json: String) {}

    fun onActionClicked() {}
}
