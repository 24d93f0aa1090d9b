/*
 * Downloads one URL to downloadedFilePath as a DocumentDownloader sequence with a single step.
 * That step builds a SimpleFileDownloader and routes its finish, failure and progress callbacks to
 * the base class's actions with the matching State, then starts it. When the download finishes,
 * clearAttributes deinitialises the downloader and drops the reference to it.
 */
package com.elvavia.documentdownloader

import java.net.URL

class URLDownloader internal constructor(val url: URL, downloadedFilePath: URL) :
    DocumentDownloader(downloadedFilePath) {

    override fun defineOrderingDownloadSequence() {
        orderingDownloadClosure.add(URLDownloadFile())
    }

    override fun clearAttributes() {
        simpleFileDownloader?.deinit()
        simpleFileDownloader = null
    }

    internal inner class URLDownloadFile : DocumentDownloaderSequence {
        override fun downloadSequence() {
            state = State.IN_DOWNLOADING
            simpleFileDownloader = SimpleFileDownloader(url, this@URLDownloader.downloadedFilePath)
            simpleFileDownloader!!.setCallbackCompletion(object :
                Request.RequestCallCompletion {
                override fun callFinishCompletion() {
                    actionFinish(State.HAS_BEEN_DOWNLOADED)
                    // Only the finish path clears the downloader; after a failure,
                    // simpleFileDownloader stays set.
                    clearAttributes()
                }

                override fun callFailCompletion(error: DownloaderError) {
                    actionFailed(State.IN_ERROR, error)
                }

                override fun callProgressCompletion(progress: DownloaderProgress) {
                    actionProgress(State.IN_DOWNLOADING, progress)
                }
            })
            simpleFileDownloader?.start()
            context(this@URLDownloader)
        }
    }
}
