/*
 * Carries a download failure whose message is the name of a DocumentDownloaderError constant, with
 * optional detail, cause or HTTP code. It turns that failure into a localised string read through
 * the app's global context.
 */
package com.elvavia.documentdownloader

import android.content.Context
import com.elvavia.adeliverycore.JNICore

class DownloaderError : Error {
    enum class DocumentDownloaderError {
        CANCELLED, // Action cancelled
        SERVER_CODE_ERROR, // Bad server code
        OTHER_EXCEPTION, // Other error
        BAD_MD5, // Bad md5 file
        DRM_ERROR  // Bad drm response file
    }

    val info: String?
    val originalException: Exception?

    private val httpCode: Int

    private val resId: Int
        get() = when (this.downloaderErrorCode()) {
            DocumentDownloaderError.BAD_MD5 -> R.string.DOWNLOADER_ERROR_BADMD5
            DocumentDownloaderError.DRM_ERROR -> R.string.DOWNLOADER_ERROR_BADDRM
            DocumentDownloaderError.OTHER_EXCEPTION -> R.string.DOWNLOADER_ERROR_OTHERERROR
            DocumentDownloaderError.SERVER_CODE_ERROR -> R.string.DOWNLOADER_ERROR_SERVERCODE
            DocumentDownloaderError.CANCELLED -> R.string.DOWNLOADER_ERROR_CANCELLED
            else -> R.string.DOWNLOADER_ERROR_DEFAULT
        }

    constructor(message: String, info: String?) : super(message) {
        this.info = info
        this.originalException = null
        this.httpCode = 0
    }

    constructor(message: String, exception: Exception) : super(message) {
        this.info = null
        this.httpCode = 0
        this.originalException = exception
    }

    constructor(message: String, info: String?, httpcode: Int) : super(message) {
        this.info = info
        this.httpCode = httpcode
        this.originalException = null
    }

    fun httpError(): Int {
        return this.httpCode
    }

    /**
     * Throws IllegalArgumentException when the message is not exactly a constant name, which also
     * breaks resId and getLocalizedMessage.
     */
    fun downloaderErrorCode(): DocumentDownloaderError = DocumentDownloaderError.valueOf(this.message!!)

    /**
     * For a server code error built with HTTP code 404, the result is the resource text followed
     * by " : 404"; the two other constructors leave the code at 0.
     */
    override fun getLocalizedMessage(): String {
        val context = JNICore.getGlobalContext() as Context
        var str = context.getString(this.resId)
        if (this.downloaderErrorCode() == DocumentDownloaderError.SERVER_CODE_ERROR)
            str = "$str : ${httpError()}"
        return str
    }
}
