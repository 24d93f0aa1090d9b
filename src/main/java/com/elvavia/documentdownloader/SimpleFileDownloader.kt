/*
 * Streams an HTTP response body into the local file named by localUrl and reports progress,
 * cancellation, failure and completion through the completion callback. processResponse opens a
 * buffered sink on that file and passes it to saveFile, which copies the body one chunk at a time.
 * IOException and OutOfMemoryError are both reported as an OTHER_EXCEPTION failure. cancel only
 * raises the isCancelling flag, and the copy loop checks that flag after each chunk, so a cancel
 * takes effect between reads.
 */
package com.elvavia.documentdownloader

import java.io.File
import java.io.IOException
import java.net.URL

import okhttp3.Headers
import okhttp3.Response

import okio.BufferedSink
import okio.buffer
import okio.sink

internal class SimpleFileDownloader(
    url: URL,
    downloadedFilePath: URL
) : Request(url, downloadedFilePath) {

    private var file: File? = null
    /**
     * Set from the response at the start of saveFile; because the property is lateinit, reading it
     * before a response has been processed throws.
     */
    lateinit var headers: Headers
        private set

    override fun cancel() {
        isCancelling = true
    }

    override fun deinit() {
        completion = null
        file = null
        super.deinit()
    }

    override fun getRequest(url: URL): okhttp3.Request {
        return okhttp3.Request.Builder().url(url).build()
    }

    override fun processResponse(response: Response) {
        var sink: BufferedSink? = null

        // localUrl must be non-null at this point. Okio's File.sink() opens the file without
        // appending, so any existing content at that path is replaced.
        val path = localUrl!!.path
        file = File(path)

        try {
            sink = file!!.sink().buffer()
            saveFile(response, sink)
            sink.close()
        } catch (exception: IOException) {
            completion?.callFailCompletion(
                DownloaderError(
                    DownloaderError.DocumentDownloaderError.OTHER_EXCEPTION.name,
                    exception
                )
            )
        } catch (exception: OutOfMemoryError) {
            completion?.callFailCompletion(
                DownloaderError(
                    DownloaderError.DocumentDownloaderError.OTHER_EXCEPTION.name,
                    exception.localizedMessage
                )
            )
        } finally {
            // The sink is closed again here so that it is released even when saveFile throws; an
            // error while closing is discarded.
            try {
                sink?.close()
            } catch (ignore: IOException) {
            }

        }
    }

    @Throws(IOException::class, OutOfMemoryError::class)
    private fun saveFile(response: Response, sink: BufferedSink) {
        headers = response.headers

        val body = response.body!!
        val progress = DownloaderProgress()
        progress.contentLength = body.contentLength()
        // OkHttp reports -1 for an unknown length, so only a body that declares itself empty takes
        // this failure path.
        if (body.contentLength() == 0L) {
            val e = DownloaderError(
                DownloaderError.DocumentDownloaderError.OTHER_EXCEPTION.name,
                "Response Boby null"
            )
            completion?.callFailCompletion(e)
            return
        }

        val source = body.source()
        var sinkBuffer = sink.buffer()

        // Each read moves at most 12288 bytes (8192 * 1.5) from the body into the sink's buffer,
        // and flush then writes those bytes to the file.
        var bytesRead = source.read(sinkBuffer, (8192 * 1.5).toLong())
        sink.flush()
        sinkBuffer.clear()
        var totalRead: Long = 0

        while (true) {
            if (bytesRead <= 0) {
                break
            }

            totalRead += bytesRead
            sinkBuffer = sink.buffer()
            bytesRead = source.read(sinkBuffer, (8192 * 1.5).toLong())
            sink.flush()
            sinkBuffer.clear()
            // The flag is checked after the chunk has been flushed, so the last chunk read is
            // already in the file when the CANCELLED failure is sent.
            if (isCancelling) {
                completion?.callFailCompletion(
                    DownloaderError(
                        DownloaderError.DocumentDownloaderError.CANCELLED.name,
                        "Download is Cancelled"
                    )
                )
                break
            } else {
                progress.totalRead = totalRead
                if (progress.progress() <= 100) {
                    completion?.callProgressCompletion(progress)
                }
            }
        }

        sink.flush()
        sinkBuffer.close()
        source.buffer().readUnsafe()
        source.buffer().clear()
        source.close()

        // Finish is reported only when progress() returns exactly 100 after the loop has ended.
        if (progress.progress() == 100) {
            completion?.callFinishCompletion()
        }
    }
}
