/*
 * Host callbacks for the reader; only fileUrl and exitReader are required, while the rest default
 * to no title, no tip handling, no RXE reader and reader-side URL handling.
 */
package com.elvavia.pdfreader.delagate

import android.net.Uri

interface ReaderDelegate {
    fun fileUrl(): Uri?
    fun exitReader()
    fun documentTitle(): String? = null
    fun onTipClicked(entityId: String, tip: String) {}
    fun openReaderWithRxe(): Boolean = false
    fun handleUrl(url: String): HandleWith = HandleWith.READER
}
