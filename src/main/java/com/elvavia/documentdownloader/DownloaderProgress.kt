/*
 * Example: contentLength 3 and totalRead 2 give 200 / 3 = 66, because the percentage is truncated
 * toward zero.
 */
package com.elvavia.documentdownloader

/**
 * How much of a download has been read.
 */
class DownloaderProgress {
    var contentLength: Long = 0
    var totalRead: Long = 0

    /**
     * The percentage read, 100 exactly once everything is read; 0 while the length is unknown.
     */
    fun progress(): Int = if (contentLength > 0) (totalRead * 100 / contentLength).toInt() else 0
}
