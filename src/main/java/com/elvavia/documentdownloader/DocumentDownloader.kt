/*
 * Drives a document download as a queue of steps that subclasses fill in, and reports state,
 * progress and errors to one completion callback. Each step is popped from the front of
 * orderingDownloadClosure and run. A step reports through actionProgress and then calls either
 * actionFinish, which notifies and starts the next step, or actionFailed, which empties the queue,
 * deletes the file and notifies. Cancellation is a flag checked between steps, so a running step
 * finishes its turn before the cancelled error is reported.
 */
package com.elvavia.documentdownloader

import com.elvavia.adeliverycore.JNICore
import com.elvavia.adeliverycore.exceptions.DeviceIdentifierException
import org.json.JSONException
import java.io.File
import java.net.URL

abstract class DocumentDownloader(val downloadedFilePath: URL) {

    enum class State {
        NO_DOWNLOADING,
        PREPARE_DOWNLOADING,
        IN_DOWNLOADING,
        CHECKING_VALIDITY,
        HAS_BEEN_DOWNLOADED,
        IN_ERROR
    }

    interface DocumentDownloaderSequence {
        fun downloadSequence()
    }

    internal var simpleFileDownloader: SimpleFileDownloader? = null
    internal var orderingDownloadClosure = mutableListOf<DocumentDownloader.DocumentDownloaderSequence>()
    internal var isRunning = false

    private var isCancelling = false;

    var state: State = DocumentDownloader.State.NO_DOWNLOADING
    var progress: DownloaderProgress? = null
    var error: DownloaderError? = null
        protected set

    private var downloadProgressCompletion: DocumentDownloaderCompletion? = null

    init {
        // This runs during the base constructor, before any subclass property initialisers, so
        // subclass fields read here are not yet set.
        defineOrderingDownloadSequence()
    }

    companion object {
        @Throws(DeviceIdentifierException::class, JSONException::class)
        fun deviceToken(deviceId: String?): String {
            return JNICore.deviceToken(deviceId)
        }
    }

    fun setDownloadProgressCompletion(downloadProgressCompletion: DocumentDownloaderCompletion?) {
        this.downloadProgressCompletion = downloadProgressCompletion
    }

    /**
     * Refuses to start when no steps are queued or a step is already running; otherwise it creates
     * a new progress and runs the first step.
     */
    open fun start(): Boolean {
        if ((!orderingDownloadClosure.isEmpty()) && (!this.isRunning)) {
            this.progress = DownloaderProgress()
            this.nextDownloadSequence()
            return true
        }
        return false
    }

    /**
     * While a step is running, the cancelled error is reported later by nextDownloadSequence; when
     * idle, it is reported at once.
     */
    fun cancel() {
        isCancelling = true
        this.simpleFileDownloader?.cancel();
        if (!this.isRunning) {
            this.orderingDownloadClosure.clear()
            this.hasBeenCancelled()
        }
    }

    /**
     * Only the validity check blocks cancelling; every other state, including errors, returns
     * true.
     */
    fun cancellable(): Boolean {
        return this.state != DocumentDownloader.State.CHECKING_VALIDITY
    }

    internal abstract fun defineOrderingDownloadSequence()

    protected abstract fun clearAttributes()

    open fun deinit() {
        this.clearAttributes()
        this.downloadProgressCompletion = null
        this.progress = null
        this.error = null
    }

    private fun hasBeenCancelled() {
        this.state = State.IN_ERROR
        this.error = DownloaderError(DownloaderError.DocumentDownloaderError.CANCELLED.name, "Has been cancelled")
        this.deleteFile()
        this.orderingDownloadClosure.clear()
        this.callCompletion()
    }

    internal fun nextDownloadSequence() {
        if ((orderingDownloadClosure.isEmpty() == false) && (this.state != State.IN_ERROR) && !isCancelling) {
            isRunning = true
            // isRunning is set before the step runs, so a cancel during this step defers its
            // report to the next call here.
            orderingDownloadClosure.removeAt(0).downloadSequence()
        } else {
            isRunning = false
            if (isCancelling)
                this.hasBeenCancelled()
        }
    }

    private fun callCompletion() {
        context(this)
        downloadProgressCompletion?.downloadProgressCompletion(this)
    }

    protected fun actionFinish(state: State) {
        this.state = state
        this.callCompletion()
        this.nextDownloadSequence()
    }

    protected fun actionProgress(state: State, downloaderprogress: DownloaderProgress) {
        this.state = state
        this.progress = downloaderprogress
        this.callCompletion()
    }

    protected fun actionFailed(state: State, downloadererror: DownloaderError) {
        this.state = state
        this.error = downloadererror;
        orderingDownloadClosure.clear()
        this.clearAttributes()
        this.deleteFile()
        this.callCompletion()
    }

    private fun deleteFile() {
        val fich = File(downloadedFilePath.path)
        if (fich.exists()) {
            // Rename before deleting so the original path is freed at once
            val backup = File(fich.absolutePath + System.currentTimeMillis())
            // If the rename fails, the file is left in place.
            if (fich.renameTo(backup))
                backup.delete()
        }
    }
}
