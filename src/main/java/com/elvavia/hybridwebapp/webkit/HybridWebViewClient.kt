/*
 * Serves local-scheme GET requests from the page by picking a handler by host, resolving the
 * issue-id path segment to a catalog document and returning that handler's data. Every failure
 * along that path gets a 404 whose reason phrase explains it. Page start and finish show and hide
 * the launch screen, and mailto and tel links go to the native mailer and dialer instead of
 * loading.
 */
package com.elvavia.hybridwebapp.webkit

import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.elvavia.datamanager.DLYDocument
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.extend.streamCover

/**
 * HybridWebViewClient
 */
class HybridWebViewClient (private val nativeInterface: HybridNativeInterface) : WebViewClient() {

    /**
     * Default handler that streams the document's cover as a PNG response.
     */
    val getcover: (DLYDocument) -> URLResponse = { document ->
        val cover = document.streamCover()
        URLResponse(cover, "image/png")
    }

    /**
     * Built on the first intercepted request; with Map plus, entries from
     * additionalUrlInterception win over getcover when the keys match.
     */
    val hostToIntercept: Map<String, (DLYDocument) -> URLResponse> by lazy {
        mapOf("getcover" to getcover) + nativeInterface.additionalUrlInterception()
    }

    override fun onPageStarted( view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The website version is taken from each starting URL before the launch screen shows.
        url?.let {
            AppSetting.extractWebsiteVersionFromUrl(it)
        }
        nativeInterface.showLaunchScreen()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        nativeInterface.hideLaunchScreen()
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {

        // The scheme match trims and ignores case, so LOCAL also qualifies, and a null scheme
        // counts as not local.
        val isLocalScheme = request.url.scheme?.trim()?.equals("local", true) ?: false

        if (request.method.equals("get", true) && isLocalScheme) {
            try {
                val host = request.url.host?.trim()
                Log.d("host", host)

                hostToIntercept[host]?.let { responseWithAction ->

                    val segments = request.url.pathSegments
                    val issueIdIndex = segments.indexOf("issue-id")
                    if (issueIdIndex >= 0 && issueIdIndex+1 < segments.size) {
                        val id: String = segments[issueIdIndex+1]

                        (nativeInterface.catalogMgr.documentWith(id.toInt()) as? DLYDocument)?.let {
                            val response = responseWithAction(it)

                            val jsonp: String? = request.url.getQueryParameter("jsonp_callback")
                            // The handler's mime and data are returned as a UTF-8 resource with
                            // the default status.
                            return WebResourceResponse(response.mime, "UTF-8", response.data)

                        } ?: return response404WithMessage("no document with issue-id $id ")

                    } else return response404WithMessage("bad or not issue-id segments in path")

                } ?: return response404WithMessage("no resquest response for $host")
            } catch (e: Exception) {
                // Any exception, such as a non-numeric id, becomes a 404 instead of propagating to
                // the WebView.
                return response404WithMessage("request throw error : ${e.localizedMessage}")
            }
        }
        // Non-GET or non-local requests load normally.
        return super.shouldInterceptRequest(view, request)
    }

    private fun response404WithMessage(msg: String): WebResourceResponse {
        // No body; the status and reason phrase carry the message.
        val response = WebResourceResponse("text/plain","UTF-8",null)
        response.setStatusCodeAndReasonPhrase(404, msg)
        return response
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return when {
            // Returning true keeps the WebView from loading the link; prefixes are matched without
            // regard to case.
            request.url.toString().startsWith("mailto",true) -> {
                nativeInterface.openExternalMailer (request.url.toString())
                true
            }
            request.url.toString().startsWith("tel",true) -> {
                nativeInterface.openExternalDial( request.url.toString())
                true
            }
            else -> super.shouldOverrideUrlLoading(view, request)
        }
    }

    /**
     * Same routing for the String overload, which older WebView versions call.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return when {
            url.startsWith("mailto", true) -> {
                nativeInterface.openExternalMailer(url)
                true
            }
            url.startsWith("tel", true) -> {
                nativeInterface.openExternalDial(url)
                true
            }
            else -> super.shouldOverrideUrlLoading(view, url)
        }
    }
}
