/*
 * A one-method callback that receives the DocumentDownloader it reports on.
 */
package com.elvavia.documentdownloader

interface DocumentDownloaderCompletion {
    fun downloadProgressCompletion(documentDownloader: DocumentDownloader)
}
