/*
 * A Runnable that forwards a page change to the reader's delegate: if the fragment is hidden when
 * it runs nothing is sent, otherwise the label goes first and the index second.
 */
package com.elvavia.pdfreader.pdffragment

import com.elvavia.pdfreader.delagate.ReaderActivityDelegate

/**
 * Tells the delegate the page reached (by its index in reading order), unless the PDF has been
 * hidden meanwhile; the label is set again first, as a slider drag may have changed it.
 */
internal class PageChangeNotifier(
        private val delegate: ReaderActivityDelegate,
        private val fragment: PDFFragment,
        private val label: String,
        private val labelIndex: Int
) : Runnable {
    override fun run() {
        if (fragment.isHidden) {
            return
        }
        delegate.currentPageLabel(label)
        delegate.currentPage(labelIndex)
    }
}
