/*
 * Sends a JSON POST through the base Request flow and keeps the body of a 200 response in
 * serverResponse. Callers set the content with post, and optionally the headers, before start;
 * cancel only raises a flag that processResponse checks when the response arrives.
 */
package com.elvavia.documentdownloader

import android.content.ContentValues
import com.elvavia.documentdownloader.DownloaderError.DocumentDownloaderError.SERVER_CODE_ERROR
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody

class PostRequest(url: URL, downloadedFilePath: URL?) : Request(url, downloadedFilePath) {

    /**
     * Starts empty rather than null so getRequest works without setHeaders; deinit sets it to
     * null.
     */
    private var headers: ContentValues? = ContentValues()
    private var postContent: String? = null

    // A la fin de la requete, serverResponse contitent le **body** de la réponse si celle-ci s'est bien passée
    var serverResponse: ResponseBody? = null
        private set

    init {
        // Applied to the shared builder, so they carry into the client that start builds with its
        // 30 s connect timeout.
        clientBuilder.readTimeout(60, TimeUnit.SECONDS)
        clientBuilder.writeTimeout(60, TimeUnit.SECONDS)
        postContent = null
    }

    fun post(content: String) {
        postContent = content
    }

    override fun cancel() {
        isCancelling = true
    }

    override fun getRequest(url: URL): okhttp3.Request {
        val requestBody = postContent
            ?.toByteArray(Charsets.UTF_8)
            ?.toRequestBody("application/json".toMediaTypeOrNull())

        // post must be called before start, otherwise requestBody is null and the !! throws.
        val requestBuilder =  okhttp3.Request.Builder().url(url).post(requestBody!!)

        headers!!.keySet().forEach{key ->requestBuilder.addHeader(key, headers!!.getAsString(key))}
        return requestBuilder.build()
    }

    @Throws(IOException::class)
    public override fun processResponse(response: Response) {

        // Request cancelled : close streams and leave without populating serverResponse
        if (isCancelling) response.body?.close()
        // If OK, just populate serverResponse and call completion
        else if (response.code == HttpURLConnection.HTTP_OK) {

            // The body is closed right after the finish completion returns, so it can only be read
            // inside callFinishCompletion.
            serverResponse = response.body
            completion?.callFinishCompletion()
            response.body?.close()
        }
        // Else call failCompletion
        else {
            completion?.callFailCompletion(DownloaderError(SERVER_CODE_ERROR.name, response.body?.toString(), response.code))
        }
    }

    fun setHeaders(contentValues: ContentValues) {
        headers = contentValues
    }

    override fun deinit() {
        headers?.clear()
        headers = null
        postContent = null
        super.deinit()
    }
}
