/*
 * Base of the okhttp requests: start builds a client from clientBuilder, asks the subclass for the
 * okhttp request and enqueues it, and the shared callback routes the outcome. Network failures
 * become OTHER_EXCEPTION errors, non-200 codes become SERVER_CODE_ERROR errors carrying the body
 * text, and 200 responses go to the subclass's processResponse. If no completion is set when the
 * callback runs, the outcome is dropped.
 */
package com.elvavia.documentdownloader

import com.elvavia.documentdownloader.DownloaderError.DocumentDownloaderError.OTHER_EXCEPTION
import com.elvavia.documentdownloader.DownloaderError.DocumentDownloaderError.SERVER_CODE_ERROR
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

abstract class Request(
    private val atUrl: URL,
    protected var localUrl: URL?
) {

    /**
     * Only set by subclasses; the base callback ignores it, so subclasses check it in
     * processResponse.
     */
    protected var isCancelling: Boolean = false

    interface RequestCallCompletion {
        fun callProgressCompletion(progress: DownloaderProgress) {
        }

        @Throws(IOException::class)
        fun callFinishCompletion()
        fun callFailCompletion(error: DownloaderError)
    }

    internal val clientBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
    protected var okHttpClient: OkHttpClient? = null
    protected var completion: RequestCallCompletion? = null

    internal var callback: Callback? = object : Callback {

        override fun onFailure(call: Call, e: IOException) {
            completion?.callFailCompletion(
                    DownloaderError(OTHER_EXCEPTION.name, e)
            )
        }

        override fun onResponse(call: Call, response: Response) {

            if (response.code == HttpURLConnection.HTTP_OK)
                processResponse(response)
            else {
                val body = response.body
                completion?.callFailCompletion(
                        DownloaderError(
                                SERVER_CODE_ERROR.name,
                                if (body != null) "Response : " + body.string() else null,
                                response.code
                        )
                )
            }
            // Closed after every response, including after processResponse, so subclasses must
            // finish with the body inside it.
            response.close()
        }
    }

    /**
     * With callback null, a later start builds a client but enqueues nothing.
     */
    open fun deinit() {
        okHttpClient = null
        callback = null
    }

    fun start() {
        okHttpClient = clientBuilder
                .connectTimeout(30, TimeUnit.SECONDS)
                .build()

        val request = getRequest(atUrl)
        callback?.let { okHttpClient?.newCall(request)?.enqueue(it) }
    }

    internal abstract fun getRequest(url: URL): okhttp3.Request

    fun setCallbackCompletion(completion: RequestCallCompletion) {
        this.completion = completion
    }

    abstract fun cancel()

    @Throws(IOException::class)
    internal abstract fun processResponse(response: Response)
}
