/*
 * Runs the page through toBase0 before passing it, with false, to the PDF fragment's setPageIndex.
 */
package com.elvavia.pdfreader

/**
 * Shows a page of the PDF, given by its number counted from 1.
 */
internal class GotoPageTask(private val activity: ReaderActivity, private val page: Int) : Runnable {
    override fun run() {
        activity.fragpdf.setPageIndex(page.toBase0(), false)
    }
}
