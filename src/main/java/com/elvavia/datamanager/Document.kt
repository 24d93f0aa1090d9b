/*
 * Represents a catalog document that is saved to and restored from JSON and that tracks its
 * download state as a single float. The state is stored in statusValue, and every change to it
 * notifies the owning CatalogManager's observers. A subclass starts a transfer through download(),
 * which sets the downloader only if the manager accepts the document into its downloading set.
 * After that, the downloader reports through downloadProgressCompletion, which maps each
 * downloader state to a status value and moves the document between the manager's sets.
 * checkReadable resets a stale status when no downloader is attached and the local file is
 * missing.
 */
package com.elvavia.datamanager

import com.elvavia.documentdownloader.DocumentDownloader
import com.elvavia.documentdownloader.DocumentDownloaderCompletion
import com.elvavia.documentdownloader.DownloaderError

import java.io.File
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL

import kotlin.properties.Delegates

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class Document: DocumentDownloaderCompletion {

    companion object {
        const val KEY_UNIQUE_ID = "uniqueId"
        const val KEY_METADATA = "metadata"
        const val KEY_CLASS = "class"
        const val KEY_STATUS_VALUE = "statusValue"
        const val KEY_PAGE_READING = "pageReading"
        const val KEY_FILE_PATH = "filePath"

        /**
         * Shared by all documents; URLDocument builds each target file URL from it, so it must be
         * set before a download is requested.
         */
        var documentsFolderRootPath: String? = null

        /**
         * Compares structurally: equal key counts, plus every key of json1 matching json2.opt(k).
         * A key missing from json2 yields null, which valueEqual rejects.
         */
        fun jsonObjectEqual(json1: JSONObject?, json2: JSONObject?): Boolean {
            if (json1 == json2) return true
            if (json1 == null) return false
            if (json2 == null) return false

            if (json1.length() != json2.length()) return false
            val keys = json1.keys()
            while (keys.hasNext()) {
                val k: String = keys.next()
                val v1 = json1.get(k)
                val v2 = json2.opt(k)
                if (!valueEqual(v1, v2)) return false
            }

            return true
        }

        /**
         * Only same-type pairs match, so an Int 1 and a Long 1L compare false. Arrays must have
         * the same length and match element by element in order.
         */
        @Throws(JSONException::class)
        private fun valueEqual(value1: Any?, value2: Any?): Boolean {
            if (value1 is Int && value2 is Int) return (value1 == value2)
            if (value1 is Boolean && value2 is Boolean) return (value1 == value2)
            if (value1 is Double && value2 is Double) return (value1 == value2)
            if (value1 is Long && value2 is Long) return (value1 == value2)
            if (value1 is String && value2 is String) return (value1 == value2)
            if (value1 === JSONObject.NULL && value2 === JSONObject.NULL) return true
            if (value1 is JSONObject && value2 is JSONObject) return jsonObjectEqual(value1, value2)
            if (value1 is JSONArray && value2 is JSONArray) {
                if (value1.length() != value2.length()) return false
                return (0 until value1.length()).all { valueEqual(value1.get(it), value2.get(it)) }
            }
            return false
        }

    }
    @Throws(MalformedURLException::class, URISyntaxException::class, JSONException::class)
    constructor(savedData: JSONObject, manager: CatalogManager, flags: Int) :
            this(savedData.getInt(KEY_UNIQUE_ID), savedData.optJSONObject(KEY_METADATA), manager) {
        // toJson writes the status as a string, so it is parsed back here, e.g. "2.0" becomes
        // 2.0F; the assignment notifies the manager's observers if the value changed.
        this.statusValue = savedData.getString(KEY_STATUS_VALUE).toFloat()

        this.pageReading = savedData.getInt(KEY_PAGE_READING)

        if (savedData.has(KEY_FILE_PATH))
            this.filePath = URL(savedData.getString(KEY_FILE_PATH))

        // Runs after filePath is restored, because the check needs it.
        checkReadable()
    }
    constructor(uniqueId: Int, metadata: JSONObject?, manager: CatalogManager) {
        this.uniqueId = uniqueId
        this.metadata = metadata
        catalogManager = manager
    }
    class DocumentError(message: String) : Error(message)

    /**
     * Returns false while a downloader is attached, without touching the status. Otherwise the
     * document is readable only if the file at filePath exists and the status is 2. Any other case
     * resets the status to 0; for example, a status of 2 with a deleted file becomes 0.
     */
    @Throws(URISyntaxException::class)
    fun checkReadable(): Boolean {
        if (downloader != null) return false
        else return (filePath?.toURI()?.let { File(it).exists() } == true && statusValue == 2F)
            .also { if (!it) statusValue = 0.0F }
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a base Document
     * with the same fields.
     */
    override fun equals(other: Any?): Boolean {
        return other?.javaClass == this.javaClass && fieldsEqual(other as Document)
    }

    protected fun fieldsEqual(other: Document): Boolean {
        return (uniqueId == other.uniqueId &&
                jsonObjectEqual(metadata, other.metadata) &&
                statusValue == other.statusValue &&
                filePath == other.filePath &&
                pageReading == other.pageReading)

    }

    /**
     * Records the runtime class name; metadata and filePath are left out when null, matching the
     * optional reads in the restoring constructor.
     */
    @Throws(JSONException::class)
    open fun toJson(): JSONObject {
        val json = JSONObject()
        json.put(KEY_CLASS, this.javaClass.name)
        json.put(KEY_UNIQUE_ID, uniqueId)
        metadata?.let { json.put(KEY_METADATA, it) }
        json.put(KEY_STATUS_VALUE, "$statusValue")
        json.put(KEY_PAGE_READING, pageReading)
        filePath?.let { json.put(KEY_FILE_PATH, it.toString()) }
        return json
    }

    val uniqueId: Int
    var metadata: JSONObject?
    var downloader: DocumentDownloader? = null
        protected set
    /**
     * Values set by the download callbacks: 0 means not local, 0 to 1 is the progress fraction,
     * 1.5 means checking validity, 2 means downloaded, and -1 means error. Observers fire only on
     * an actual change.
     */
    var statusValue: Float by Delegates.observable(0.0F) { property, oldValue, newValue -> if (oldValue != newValue) notifyStatusChanged() }
        internal set

    val catalogManager: CatalogManager
    var filePath: URL? = null
        protected set
    var pageReading: Int = 1

    private fun notifyStatusChanged() {
        catalogManager.notifyObservers(this)
    }

    /**
     * If the manager refuses the document, nothing changes and false is returned. Otherwise this
     * document is registered for callbacks before start(), and start's result is returned.
     */
    protected fun download(newDownloader: DocumentDownloader): Boolean {
        if (catalogManager.moveToInDownloading(this)) {
            downloader = newDownloader
            newDownloader.setDownloadProgressCompletion(this)
            return newDownloader.start()
        } else return false
    }

    override fun downloadProgressCompletion(documentDownloader: DocumentDownloader) {
        when(documentDownloader.state) {
            DocumentDownloader.State.NO_DOWNLOADING -> statusValue = 0.0F
            DocumentDownloader.State.HAS_BEEN_DOWNLOADED -> {
                clearDownloader()
                statusValue = 2.0F
                catalogManager.moveToLocal(this)
            }
            DocumentDownloader.State.IN_DOWNLOADING -> {
                // Progress is a percentage, so 45 becomes 0.45F; if progress is null, the status
                // stays unchanged.
                val p = documentDownloader.progress?.progress() ?: 0
                if (documentDownloader.progress != null) statusValue = p.toFloat() / 100.0F
            }
            DocumentDownloader.State.CHECKING_VALIDITY -> statusValue = 1.5F
            // A cancellation detaches the downloader and resets the status to 0. Other errors keep
            // the downloader attached at -1, so cancelDownload can clear it later.
            DocumentDownloader.State.IN_ERROR -> {
                statusValue = when(documentDownloader.error!!.downloaderErrorCode()) {
                    DownloaderError.DocumentDownloaderError.CANCELLED -> {
                        clearDownloader()
                        0.0F
                    }
                    else -> -1F
                }
                // The status can only be 0 here through the cancelled branch.
                if (statusValue == 0F) {
                    catalogManager.removeFromDownloading(this)
                }
            }
            else -> { /* Do nothing */ }
        }
    }

    /**
     * Requires an attached downloader; it is deinitialized before the reference is dropped.
     */
    private fun clearDownloader() {
        downloader!!.deinit()
        downloader = null
    }

    /**
     * An errored download is cleaned up at once. A cancellable one only receives cancel(), and the
     * status and downloader stay as they are until a later callback changes them. Returns false
     * when there is no downloader or it cannot be cancelled.
     */
    fun cancelDownload(): Boolean {
        if (downloader?.error != null) {
            clearDownloader()
            statusValue = 0.0F
            catalogManager.removeFromDownloading(this)
            return true
        } else if (downloader?.cancellable() == true) {
                downloader!!.cancel()
                return true
        } else {
            return false
        }
    }

    /**
     * Built from fields that equals compares by value, so equal documents hash alike and attaching a
     * downloader leaves the hash as it was.
     */
    override fun hashCode(): Int {
        var result = uniqueId
        result = 31 * result + (filePath?.hashCode() ?: 0)
        result = 31 * result + pageReading
        return result
    }
}
