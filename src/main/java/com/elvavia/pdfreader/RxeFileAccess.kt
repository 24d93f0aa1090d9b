/*
 * Answers theme requests from web content with bundled asset files. responseDataForThemeApi drops
 * the first path component, and themeResponse maps the next one to an asset. The asset is read
 * through the global context's asset manager, with a MIME type chosen from the file extension.
 */
package com.elvavia.pdfreader

import android.content.Context
import android.webkit.WebResourceResponse
import com.elvavia.adeliverycore.JNICore

class RxeFileAccess {
    companion object {
        private fun loadAsset(filepath:String, extension:String): WebResourceResponse {
            val mimeType = HttpTools.mimeTypeFromFileExtension(extension)
            val inputStream = (JNICore.getGlobalContext() as android.content.Context).getAssets().open(filepath)
            return WebResourceResponse(mimeType, Charsets.UTF_8.name(), inputStream)
        }

        /**
         * Changes the caller's list. For example, [x, "style.css"] gives the CSS asset, while [x]
         * alone gives a null request and so the JSON theme.
         */
        fun responseDataForThemeApi(apiRequestComponents:MutableList<String>): WebResourceResponse {
            apiRequestComponents.removeAt(0)
            var request: String? = null
            if (apiRequestComponents.size > 0) {
                request = apiRequestComponents.first()
            }
            return themeResponse(request)
        }

        private fun themeResponse(request: String?): WebResourceResponse {
            when (request) {
                "template" -> return loadAsset("rxe-base-stable/theme-templates.js", "js")
                "style.css" -> return loadAsset("rxe-base-stable/theme-style.css", "css")
                null -> return loadAsset("rxe-base-stable/theme.json", "json")
                else -> return WebResourceResponse(null, Charsets.UTF_8.name(), null)
            }
        }
    }
}
