/*
 * Sends a plain GET for the URL through the base Request flow; cancel does nothing and no response
 * data is kept.
 */
package com.elvavia.documentdownloader

import java.net.URL
import okhttp3.Response

class OJDRequest(atUrl: URL, localUrl: URL? = null) : Request(atUrl, localUrl) {

    override fun cancel() {
        return
    }

    override fun getRequest(url: URL): okhttp3.Request {
        return okhttp3.Request.Builder().url(url).build()
    }

    override fun processResponse(response: Response) {
        response.code
    }

}
