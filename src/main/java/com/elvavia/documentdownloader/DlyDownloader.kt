/*
 * Downloads a protected document in three registered steps: request download information, download
 * the file and check its MD5, then fetch a DRM block and apply it to the file through the native
 * core. Parsing the first response fills fileUrl, drmUrl, drmToken, ojdUrl and offer. The later
 * steps read these fields, so the steps must keep this order. postRequest holds the information
 * request first and is then replaced by the DRM request; clearAttributes releases it together with
 * the file downloader. The user token travels in a header chosen by mode.
 */
package com.elvavia.documentdownloader

import android.content.ContentValues
import android.content.Context
import com.elvavia.adeliverycore.JNICore
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.locks.ReentrantLock
import okhttp3.Headers
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Each step reports its outcome through actionFinish or actionFailed with a
 * DocumentDownloader.State, and errors are wrapped in DownloaderError.
 */
open class DlyDownloader : DocumentDownloader {

    /**
     * Mode decides two things: which header carries the token, and the "mode" value in the
     * encrypted information request. ANONYMOUS uses x-anonymous-token and "anonymous";
     * SYNCHRONIZED uses x-user-token and "user".
     */
    enum class Mode {
        ANONYMOUS,
        SYNCHRONIZED
    }

    /**
     * The type of dlyInfo selects which id keys are put into the download information request.
     */
    internal val dlyInfo: DocumentInformation

    /**
     * Put in front of each service path by concatUrlService, with no separator added.
     */
    private var baseUrl: URL? = null
    private val token: String
    /**
     * Taken from offer.offer_id in the information response, and set to null when that object is
     * missing.
     */
    internal var offer: Int? = null
    protected var mode: Mode
    /**
     * fileUrl and drmUrl take the first entry of their response arrays, or null when the array is
     * missing.
     */
    var fileUrl: URL? = null
    var drmUrl: URL? = null
    /**
     * Only overwritten when the response has a non-empty ojd_url, so otherwise it keeps its
     * earlier value.
     */
    var ojdUrl: URL? = null
    /**
     * Copied from the information response and sent back unchanged in the DRM request body.
     */
    private var drmToken: String? = null;
    /**
     * The information request first, then the DRM request; each replacement and clearAttributes
     * call deinit on the old one.
     */
    internal var postRequest: PostRequest? = null

    /**
     * @param issueId Phenix issue id value.
     * @param token your user token.
     * @param mode download mode [ANONYMOUS] or [SYNCHRONIZED].
     * @param baseUrl your server base url.
     * @param downloadedFilePath url path to put in your downloaded document.
     * @param idType issueId type to download. Use [DocumentInformationType.PhenixIssue] by default,
     *               but you can also download logistician document with [DocumentInformationType.LogisticienDocument].
     */
    constructor(issueId: String, idType: DocumentInformationType = DocumentInformationType.PhenixIssue, token: String, mode: Mode, baseUrl: URL?, downloadedFilePath: URL) : this(
        DocumentInformation(
            idType,
            issueId,
            null,
            null
        ), token = token, mode = mode, baseUrl = baseUrl, downloadedFilePath = downloadedFilePath
    )

    /**
     * @param dlyDocId Logisticien doc id value.
     * @param token your user token.
     * @param mode download mode [ANONYMOUS] or [SYNCHRONIZED].
     * @param baseUrl your server base url.
     * @param downloadedFilePath url path to put in your downloaded document.
     * @see DocumentInformationType.LogisticienDlyDocument
     */
    @Deprecated("use init with logistic param instead")
    constructor(dlyDocId: String, token: String, mode: Mode, baseUrl: URL?, downloadedFilePath: URL) : this(
        DocumentInformation(
            DocumentInformationType.LogisticienDlyDocument,
            dlyDocId,
            null,
            null
        ),
        token = token,
        mode = mode,
        baseUrl = baseUrl,
        downloadedFilePath = downloadedFilePath
    )

    /**
     * @param logisticDocId Logisticien doc id value.
     * @param logisticPubId Logisticien pub id value. If not provide, this param will be ignored.
     * @param logisticServiceId Logisticien service id value. If not provide, this param will be ignored.
     * @param token your user token.
     * @param mode download mode [ANONYMOUS] or [SYNCHRONIZED].
     * @param baseUrl your server base url.
     * @param downloadedFilePath url path to put in your downloaded document.
     * @see DocumentInformationType.LogisticienDocument
     */
    constructor(
        logisticDocId: String,
        logisticPubId: String?,
        logisticServiceId: String?,
        token: String,
        mode: Mode,
        baseUrl: URL?,
        downloadedFilePath: URL
    ) : this(
        DocumentInformation(
            DocumentInformationType.LogisticienDocument,
            logisticDocId,
            logisticPubId,
            logisticServiceId
        ), token = token, mode = mode, baseUrl = baseUrl, downloadedFilePath = downloadedFilePath
    )

    /**
     * Every other constructor delegates here. downloadedFilePath goes to the base class, and all
     * later steps read and write that path.
     */
    constructor(
        dlyInfo: DocumentInformation,
        token: String,
        mode: Mode,
        baseUrl: URL?,
        downloadedFilePath: URL
    ) : super(downloadedFilePath) {
        this.dlyInfo = dlyInfo
        this.token = token
        this.mode = mode
        this.baseUrl = baseUrl
    }

    /**
     * Mode has two values, so exactly one token header is put into the result.
     */
    fun setHeaders(): ContentValues {
        val headers = ContentValues()

        if (mode == Mode.ANONYMOUS) {
            headers.put("x-anonymous-token", token)
        } else if (mode == Mode.SYNCHRONIZED) {
            headers.put("x-user-token", token)
        }
        return headers
    }

    /**
     * The two scrambling versions are advertised to the server as supported. lock is shared by
     * every instance, so only one DRM response is handled at a time.
     */
    companion object {
        /* SCRAMBLING VERSION */
        const val SCRAMBLING_1_1: Double = 1.1
        const val SCRAMBLING_1_3: Double = 1.3

        internal val lock = ReentrantLock()
    }

    /**
     * Final, so the order cannot be changed: GetFile needs fileUrl from GetDownloadInfo, and
     * GetDRM needs drmUrl, drmToken and the downloaded file.
     */
    internal final override fun defineOrderingDownloadSequence() {
        this.orderingDownloadClosure.add(this.GetDownloadInfo())
        this.orderingDownloadClosure.add(this.GetFile())
        this.orderingDownloadClosure.add(this.GetDRM())
    }

    /**
     * Requests owned by this class are released before the base class tears down.
     */
    override fun deinit() {
        clearAttributes()
        super.deinit()
    }

    /**
     * A second call finds both fields null and does nothing more.
     */
    protected override fun clearAttributes() {
        this.simpleFileDownloader?.deinit()
        this.simpleFileDownloader = null

        this.postRequest?.deinit()
        this.postRequest = null
    }

    /**
     * The outer JSON names the jdly crypt mode, and crypt_value holds the inner JSON encrypted by
     * JNICore.encryptJdly and decoded as UTF-8. The inner JSON lists the 1.1 and 1.3 scrambling
     * versions, prefers "1.3", and carries the document id and the mode.
     */
    internal open fun getContentForPostDownloadInfo(): String {
        return json {
            "crypt_mode" to "jdly"
            // the request items are sent encrypted
            "crypt_value" to String(
                JNICore.encryptJdly(json {
                    "scr_comp" to listOf<Double>(SCRAMBLING_1_1, SCRAMBLING_1_3)
                    "scr_prefered" to SCRAMBLING_1_3.toString()

                    // Numeric ids are converted with toInt, so a non-numeric id throws
                    // NumberFormatException while the body is built, before the request starts.
                    when (dlyInfo.type) {
                        DocumentInformationType.PhenixIssue -> "issue_id" to dlyInfo.id.toInt()

                        DocumentInformationType.LogisticienDocument -> {
                            "logistic_doc_id" to dlyInfo.id.toInt()
                            // The pub id is sent as an integer and the service id as the raw
                            // string. Either key is left out when it is null.
                            if (dlyInfo.pub != null) {
                                "logistic_pub_id" to dlyInfo.pub?.toInt()
                            }
                            if (dlyInfo.service != null) {
                                "logistic_service_id" to dlyInfo.service
                            }
                        }

                        DocumentInformationType.LogisticienDlyDocument -> "logistic_doc_id" to dlyInfo.id.toInt()
                    }

                    "mode" to if (mode == Mode.ANONYMOUS) "anonymous" else "user"
                }.toString()),
                Charsets.UTF_8
            )
        }.toString()
    }

    /**
     * The preferred scrambling version is read from the downloaded file at call time, so this body
     * can only be built after GetFile has written the file.
     */
    internal open fun getContentForPostDRM(): String {
        return json {
            "drm_token" to this@DlyDownloader.drmToken
            "scrambling_prefered" to this@DlyDownloader.scramblingVersion.toString()
            "crypted_infos" to json {
                "cryptMethod" to "jdly"
                "value" to DocumentDownloader.deviceToken(null)
            }
        }.toString()
    }

    /**
     * A missing body throws NullPointerException, and JSON or URL errors also throw. The caller in
     * GetDownloadInfo catches these and reports them as OTHER_EXCEPTION.
     */
    fun parseGetDownloadInfoResponse(response: ResponseBody?) {
        val responseInputStream = response
            ?.byteStream() ?: throw NullPointerException()
        val responseString = convertInputStreamToString(responseInputStream)
        val responseJson = JSONObject(responseString)

        // Only index 0 is read; an empty array makes getString throw, which fails the step.
        responseJson.optJSONArray("dwnl_file_url")
            ?.let { dwnlFileUrl ->
                this.fileUrl = URL(dwnlFileUrl.getString(0))
            } ?: kotlin.run {
            this.fileUrl = null
        }

        responseJson.optJSONArray("dwnl_drm_url")
            ?.let { dwnlDrmUrl ->
                this.drmUrl = URL(dwnlDrmUrl.getString(0))
            } ?: kotlin.run {
            this.drmUrl = null
        }

        // optString gives an empty string when drm_token is absent, so the field is never null
        // after parsing.
        this.drmToken = responseJson.optString("drm_token");

        if (responseJson.has("ojd_url")) {
            val ojdUrlValue = responseJson.getString("ojd_url")
            if (ojdUrlValue.isNotEmpty())
                this.ojdUrl = URL(responseJson.getString("ojd_url"))
        }

        // getInt throws if the offer object exists but has no integer offer_id.
        responseJson
            .optJSONObject("offer")
            ?.let { offerJson ->
                this.offer = offerJson.getInt("offer_id")
            } ?: kotlin.run {
            this.offer = null
        }
    }

    /**
     * Major is value / 100 and minor is the remainder: 103 gives "1" and "3", which
     * scramblingVersion joins as 1.3.
     */
    private fun Int.majorToString(): String = (this / 100).toString()
    private fun Int.minorToString(): String = (this - (this / 100) * 100).toString()

    /**
     * The native core reads the version from the file at downloadedFilePath on every access, so
     * the value depends on the file already being on disk.
     */
    val scramblingVersion: Double
        get() {
            val documentPath = this.downloadedFilePath.path
            val scramblingVersionInt = JNICore.getScramblingVersion(documentPath)
            return (scramblingVersionInt.majorToString() + "." + scramblingVersionInt.minorToString()).toDouble()
        }

    /**
     * A malformed result reports IN_ERROR, releases requests and returns null, so callers must
     * stop when they get null.
     */
    fun concatUrlService(service: String, baseUrl: String?): URL? {
        return try {
            URL(baseUrl + service)
        } catch (e: MalformedURLException) {
            actionFailed(
                DocumentDownloader.State.IN_ERROR,
                DownloaderError(
                    DownloaderError.DocumentDownloaderError.OTHER_EXCEPTION.name,
                    e
                )
            )
            clearAttributes()
            null
        }
    }

    /**
     * The first step: it posts the encrypted request with the token header and parses the answer
     * into the downloader's fields.
     */
    inner class GetDownloadInfo : DocumentDownloaderSequence {
        override fun downloadSequence() {
            // When concatUrlService returns null, the failure has already been reported; the throw
            // only stops this step.
            val serviceUrl = concatUrlService(
                "/sla/download/get-download-info",
                this@DlyDownloader.baseUrl.toString()
            ) ?: throw NullPointerException()
            // Headers and body are set and the callback is attached before start, so the callback
            // is in place before the request runs.
            this@DlyDownloader.postRequest =
                PostRequest(serviceUrl, downloadedFilePath)
            postRequest?.setHeaders(setHeaders())
            postRequest?.post(getContentForPostDownloadInfo())
            postRequest?.setCallbackCompletion(object : Request.RequestCallCompletion {

                override fun callFinishCompletion() {
                    try {
                        // PREPARE_DOWNLOADING is only reported when parsing succeeds. Any
                        // exception thrown while parsing or sending OJD becomes OTHER_EXCEPTION.
                        parseGetDownloadInfoResponse(postRequest?.serverResponse)
                        sendOjd()
                        actionFinish(DocumentDownloader.State.PREPARE_DOWNLOADING)
                    } catch (e: Exception) {
                        actionFailed(
                            DocumentDownloader.State.IN_ERROR,
                            DownloaderError(
                                DownloaderError.DocumentDownloaderError.OTHER_EXCEPTION.name,
                                e
                            )
                        )
                    }
                }

                override fun callFailCompletion(error: DownloaderError) {
                    actionFailed(DocumentDownloader.State.IN_ERROR, error)
                }
            })
            this@DlyDownloader.postRequest?.start()
            context(this@DlyDownloader)
        }

        /**
         * Fire-and-forget: both callbacks are empty, so the OJD result never changes the download
         * state. Nothing is sent when ojdUrl is null.
         */
        fun sendOjd() {
            this@DlyDownloader.ojdUrl?.let { ojdUrl ->
                val ojdRequest = OJDRequest(ojdUrl)
                ojdRequest.setCallbackCompletion(object : Request.RequestCallCompletion {
                    override fun callFinishCompletion() {

                    }

                    override fun callFailCompletion(error: DownloaderError) {

                    }
                })
                ojdRequest.start()
            }
        }
    }

    /**
     * use closes the reader, and with it the stream, even when readText throws.
     */
    internal fun convertInputStreamToString(input: InputStream) = input.readTextAndClose()

    private fun InputStream.readTextAndClose(charset: Charset = Charsets.UTF_8): String {
        return BufferedReader(InputStreamReader(this, charset)).use { it.readText() }
    }

    /**
     * The second step: it downloads fileUrl to downloadedFilePath and accepts the file only when
     * its MD5 matches the Content-MD5 response header.
     */
    inner class GetFile : DocumentDownloaderSequence {
        override fun downloadSequence() {
            // fileUrl is null when the information response had no dwnl_file_url.
            if (this@DlyDownloader.fileUrl == null) {
                actionFailed(
                    DocumentDownloader.State.IN_ERROR,
                    DownloaderError(
                        DownloaderError.DocumentDownloaderError.OTHER_EXCEPTION.name,
                        "Error url or file path"
                    )
                )
                return
            }

            this@DlyDownloader.simpleFileDownloader =
                SimpleFileDownloader(this@DlyDownloader.fileUrl ?: throw NullPointerException(), this@DlyDownloader.downloadedFilePath)
            this@DlyDownloader.simpleFileDownloader
                ?.setCallbackCompletion(object :
                    Request.RequestCallCompletion {
                    override fun callFinishCompletion() {
                        context(this@DlyDownloader, DownloaderLogger.Step.CHECK_MD5)
                        val headers = this@DlyDownloader.simpleFileDownloader?.headers
                        // An answer without Content-MD5 cannot be checked, so it fails as a bad MD5.
                        val md5 = readMd5FromHeader(
                            headers = headers
                        )
                        if (md5 != null && checkMD5(md5)) {
                            actionFinish(DocumentDownloader.State.CHECKING_VALIDITY)
                        } else {
                            actionFailed(
                                DocumentDownloader.State.IN_ERROR, DownloaderError(
                                    DownloaderError.DocumentDownloaderError.BAD_MD5.name,
                                    "Bad MD5"
                                )
                            )
                        }
                    }

                    override fun callFailCompletion(error: DownloaderError) {
                        actionFailed(DocumentDownloader.State.IN_ERROR, error)
                    }

                    // Download progress is passed on under the IN_DOWNLOADING state.
                    override fun callProgressCompletion(progress: DownloaderProgress) {
                        actionProgress(DocumentDownloader.State.IN_DOWNLOADING, progress)
                    }
                })
            this@DlyDownloader.simpleFileDownloader?.start()
        }

        /**
         * Exact string comparison, so the header value must match the native digest's text and
         * letter case.
         */
        fun checkMD5(md5: String): Boolean {
            return md5 == md5(File(this@DlyDownloader.downloadedFilePath.path))
        }

        /**
         * The header name is matched case-insensitively. The value of the first match is returned,
         * or null when no Content-MD5 header is present.
         */
        fun readMd5FromHeader(headers: Headers?): String? {
            return headers
                ?.names()
                ?.filter { it.toLowerCase() == "content-md5" }!!
                .takeIf { it.isNotEmpty() }
                ?.let { filteredHeaders ->
                    headers?.get(filteredHeaders.first())
            }
        }

        /**
         * The native digest bytes are decoded as UTF-8 text before comparison.
         */
        fun md5(file: File): String {
            return JNICore.fileMd5(file.path)?.toString(Charsets.UTF_8) ?: ""
        }
    }

    /**
     * The third step: it posts drmToken and device data to drmUrl, then writes the returned DRM
     * block into the downloaded file.
     */
    inner class GetDRM : DocumentDownloaderSequence {
        /**
         * The native DRM call gets the global Android context's cache directory as a working
         * location.
         */
        private fun getCacheDir(): String? {
            val context = JNICore.getGlobalContext() as Context
            return context.cacheDir.absolutePath
        }

        override fun downloadSequence() {
            // drmUrl is null when the information response had no dwnl_drm_url.
            if (this@DlyDownloader.drmUrl == null) {
                val error = DownloaderError(
                    DownloaderError.DocumentDownloaderError.DRM_ERROR.name,
                    "Error apply DRM : applyDrm return false"
                )
                actionFailed(DocumentDownloader.State.IN_ERROR, error)
                return
            }

            // Releases the information request before the field is reused for the DRM request.
            this@DlyDownloader.postRequest?.deinit()
            this@DlyDownloader.postRequest = PostRequest(
                this@DlyDownloader.drmUrl ?: throw NullPointerException(),
                this@DlyDownloader.downloadedFilePath
            )
            // Building this body reads the scrambling version from the downloaded file, so the
            // file must already be complete.
            this@DlyDownloader.postRequest?.post(this@DlyDownloader.getContentForPostDRM())
            this@DlyDownloader.postRequest?.setCallbackCompletion(object : Request.RequestCallCompletion {

                override fun callFinishCompletion() {
                    // The lock covers reading the body, applying the DRM block and the state
                    // callbacks, so two downloaders never apply DRM at the same time.
                    lock.lock()
                    try {
                        val responseInputStream = this@DlyDownloader.postRequest
                            ?.serverResponse
                            ?.byteStream()
                        // A null result means the DRM block was applied to the downloaded file. An
                        // answer with no body is a DRM error.
                        val error = if (responseInputStream != null) documentActivation(responseInputStream) else DownloaderError(
                            DownloaderError.DocumentDownloaderError.DRM_ERROR.name,
                            "Error apply DRM : no DRM block"
                        )
                        error?.let {
                            actionFailed(DocumentDownloader.State.IN_ERROR, it)
                        } ?: run {
                            // HAS_BEEN_DOWNLOADED is reported before the requests are released.
                            actionFinish(DocumentDownloader.State.HAS_BEEN_DOWNLOADED)
                            clearAttributes()
                        }
                    } finally {
                        // Released even when a state callback throws, so later downloads get it.
                        lock.unlock()
                    }
                }

                override fun callFailCompletion(error: DownloaderError) {
                    actionFailed(DocumentDownloader.State.IN_ERROR, error)
                }
            })
            this@DlyDownloader.postRequest?.start()
            context(this@DlyDownloader, DownloaderLogger.Step.DWL_DRM)
        }

        /**
         * Reads the whole body into memory, drops the first 16 bytes and passes the rest with its
         * size. For example, a 1040-byte answer gives a 1024-byte payload, and an answer shorter
         * than 16 bytes gives an empty one. Returns null on success. IOException and
         * OutOfMemoryError become DRM_ERROR; other exceptions propagate to the callback.
         */
        fun documentActivation(buffer: InputStream): DownloaderError? {
            var result: DownloaderError?
            try {
                context(this@DlyDownloader, DownloaderLogger.Step.ASSEMBLING)
                val serverResponse = buffer.readBytes()
                // the first 16 bytes of the response are not part of the DRM block
                val payload = serverResponse.drop(16).toByteArray()
                val documentPath = this@DlyDownloader.downloadedFilePath.path
                val cacheDir = getCacheDir()!!
                result = if (JNICore.applyDRMblock(
                        documentPath,
                        payload,
                        payload.size,
                        cacheDir
                    ))
                {
                    null
                } else {
                    DownloaderError(
                        DownloaderError.DocumentDownloaderError.DRM_ERROR.name,
                        "Error apply DRM : applyDrm return false"
                    )
                }
            } catch (e: IOException) {
                result = DownloaderError(
                    DownloaderError.DocumentDownloaderError.DRM_ERROR.name,
                    e
                )
            } catch (e: OutOfMemoryError) {
                result = DownloaderError(
                    DownloaderError.DocumentDownloaderError.DRM_ERROR.name,
                    e.localizedMessage
                )
            }
            return result
        }
    }
}
