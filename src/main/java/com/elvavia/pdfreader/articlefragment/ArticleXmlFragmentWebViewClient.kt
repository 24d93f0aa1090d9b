/*
 * Serves the article web views. Requests whose path holds an "api" segment are answered with
 * entity XML or image bytes from the weakly held provider, or with theme data. When a page
 * finishes loading, the client pushes into the page's rxe script either the table of contents or
 * the entity at the view's position. The later commands (entity, font size, highlight) all go
 * through evaluateJavascript with one shared callback. That callback is set on the first
 * onPageFinished and dropped by clear. Because the provider is weak, each lookup yields null, zero
 * or nothing once it is gone.
 */
package com.elvavia.pdfreader.articlefragment

import android.os.Handler
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.elvavia.pdfreader.Entity
import com.elvavia.pdfreader.HttpTools
import com.elvavia.pdfreader.RxeFileAccess
import com.elvavia.pdfreader.provider.DlyXmlDataProvider

import java.io.ByteArrayInputStream
import java.io.File
import java.lang.ref.WeakReference

class ArticleXmlFragmentWebViewClient(private val provider: WeakReference<DlyXmlDataProvider>) : WebViewClient() {
    private var callback: ValueCallback<String>? = null

    /**
     * When set, onPageFinished loads this text instead of an entity; it is placed raw inside a
     * script object literal, so it must already be a valid script expression.
     */
    var toc: String? = null
    var currentTocEntity: String? = null

    /**
     * Stored size that loadEntity(position, webView) and the adapter's "fontSize" payload send to
     * the page.
     */
    var fontSize: Int = 12

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // A null from interceptApiRequest lets the WebView fetch the request as usual.
        return interceptApiRequest(request) ?: super.shouldInterceptRequest(view, request)
    }

    /**
     * Drops to 0 once the provider is gone, which leaves the adapter with no items.
     */
    val numberOfArticle: Int
        get() = provider.get()?.entities?.size ?: 0

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // The callback is set only here, so script calls made before the first page finishes pass
        // a null callback.
        if (callback == null) {
            callback = JsLogCallback.instance
        }

        toc?.let { toc ->
            view!!.evaluateJavascript("rxe.loadToc({toc:$toc})", callback)

            // The early return means no entity is loaded while a table of contents is set;
            // follow-up work is scheduled 150 ms later with this client and view.
            Handler().postDelayed(PageFinishedTask(this, view), 150)

            return
        }

        provider.get()?.let {
            // The adapter stores the bound position in the tag; the cast throws if the tag is not
            // an Int.
            val position = view!!.tag as Int
            // A position past the end of the list loads nothing.
            val entities = if (it.entities.size > position) it.entities else null

            entities?.let {
                this.loadEntity(it[position], view, fontSize)
            }
        }
    }

    /**
     * shouldInterceptRequest runs off the UI thread, so the whole lookup is done under this
     * client's lock.
     */
    private fun interceptApiRequest(request: WebResourceRequest?): WebResourceResponse? = synchronized(this) {
        request?.let { it.url.pathSegments }?.takeIf { pathSegments -> "api" in pathSegments }?.let { pathSegments ->
            val idx = pathSegments.indexOf("api")
            // The segment right after "api" names the API; for /x/api/document/abc/xmlv3/entity/42
            // the name is "document" and params is [abc, xmlv3, entity, 42].
            val apiName = pathSegments[idx + 1]
            // subList is only a view, so it is copied into a new list that responseForXmlApi can
            // shrink; it is empty when nothing follows the name.
            val params = pathSegments.subList(idx + 2, pathSegments.lastIndex + 1).toMutableList()

            // Matching is by substring, and "document" is tested before "theme".
            if (apiName.contains("document")) {
                this.responseForXmlApi(params)
            } else if (apiName.contains("theme")) {
                RxeFileAccess.responseDataForThemeApi(params)
            } else {
                // the default response is built but not handed back, so the request goes on as usual
                WebResourceResponse(
                        HttpTools.mimeTypeFromFileExtension("default"),
                        Charsets.UTF_8.name(),
                        ByteArrayInputStream("test".toByteArray())
                )
                null
            }
        }
    }

    /**
     * Uses the stored fontSize; a position outside the entity list throws, and a lost provider
     * does nothing.
     */
    fun loadEntity(position: Int, webView: WebView) {
        provider.get()?.let {
            loadEntity(it.entities[position], webView, fontSize)
        }
    }

    fun loadEntity(entity: Entity, webView: WebView, fontSize: Int) {
        val entityId = entity.identifier
        // String.format uses the default locale, so a surface of 3.14159 may format as "3,14"; the
        // replace turns it into "3.14" for the script.
        var entitySurface = String.format("%.2f", entity.surface())
        entitySurface = entitySurface.replace(",", ".")

        //ajout des données
        var evaluateString = "rxe.loadEntity({entityId: \"$entityId\",entityIndex: 1"
        // With image zones and an image, the measured first-image surface is sent; with no image,
        // 0.00 is sent; an image without zones omits the key.
        if (entity.hasZonesForItemImage && entity.hasItemImage) {
            evaluateString += ",firstImageSurface: " + String.format("%.2f", entity.surfaceFirstImage()).replace(",", ".")
        } else if (!entity.hasItemImage) {
            evaluateString += ",firstImageSurface: 0.00"
        }

        // si la surface principale est remplie
        if (entity.surface() > 0) {
            evaluateString += ",entitySurface: $entitySurface"
        }

        // The closing brace is added here, giving e.g. rxe.loadEntity({entityId: "id",entityIndex:
        // 1,entitySurface: 3.14}).
        webView.evaluateJavascript("$evaluateString})", this.callback)

        // Font size is applied only after the load call, and the view is shown last.
        this.fontSize(fontSize, webView)

        webView.visibility = View.VISIBLE
    }

    /**
     * Time is in seconds; a negative value clears the highlight instead.
     */
    fun timeInterval(time: Float, webView: WebView) {
        if (time < 0) {
            hideHighlight(webView)
        } else {
            webView.evaluateJavascript("rxe.highlightTimecode($time,true);", callback)
        }
    }

    fun clear() {
        // Clears the reference shared with the adapter, so numberOfArticle becomes 0 for both.
        provider.clear()
        callback = null
    }

    fun fontSize(size: Int, webView: WebView) {
        webView.evaluateJavascript("rxe.setFontSize($size);", callback)
    }

    fun hideHighlight(webView: WebView) {
        webView.evaluateJavascript("rxe.hideHighlight();", callback)
    }

    /**
     * Traced with [abc, xmlv3, entity, 42]: abc is dropped, xmlv3 is checked and dropped, entity
     * is dropped, and "42" gives Entities/Entity42.xml.
     */
    private fun responseForXmlApi(params: MutableList<String>): WebResourceResponse? {
        params.removeAt(0)
        // Any second segment other than "xmlv3" yields null, so the request is not intercepted.
        return (params.first()).takeIf { "xmlv3" == it }?.let {
            params.removeAt(0)
            val provider = this.provider.get()
            provider?.let {
                when (params.first()) {
                    "entity" -> {
                        params.removeAt(0)

                        val filePath = "Entities/Entity" + params.first() + ".xml"
                        val entity = it.getSubFile(filePath)

                        WebResourceResponse(
                                HttpTools.mimeTypeFromFileExtension("xml"),
                                Charsets.UTF_8.name(),
                                ByteArrayInputStream(entity)
                        )
                    }
                    "image", "thumbnail" -> {
                        params.removeAt(0)
                        val imagePath = params.first()
                        // The File is used only for its extension: "photo.jpg" gives "jpg" for the
                        // MIME type; only the first segment after the keyword is used.
                        val imageFile = File("Images/" + imagePath)

                        val image = it.getSubFile("Images/" + imagePath)

                        WebResourceResponse(
                                HttpTools.mimeTypeFromFileExtension(imageFile.extension),
                                Charsets.UTF_8.name(),
                                ByteArrayInputStream(image)
                        )
                    }
                    else -> null
                }
            }
        }
    }
}
