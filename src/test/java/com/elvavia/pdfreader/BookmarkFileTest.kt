/*
 * Opens sample PDFs through ReaderHost, adds bookmarks with addBookmark, then reads
 * ElvaviaBookmarksProvider.csv and reopens each document to see which bookmarks load. Every
 * document access first waits with idleUntil, because open() returns before the document has
 * loaded.
 */
package com.elvavia.pdfreader

import android.app.Application
import com.elvavia.pdfreader.pdffragment.addBookmark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * Bookmarks are kept in the bookmarks file, one a page, and come back with their own document
 * only.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BookmarkFileTest {

    @Test
    fun keptPerDocument() {
        // Single pages, with the first-open question marked as answered.
        readerPrefs("SINGLE")
        val dir = RuntimeEnvironment.getApplication().filesDir
        val first = samplePdf(File(dir, "first.pdf"), "One", "Two", "Three")
        val other = samplePdf(File(dir, "other.pdf"), "Other")

        val fragment = ReaderHost(first).open()
        idleUntil { fragment.pspdffragment.document != null }
        fragment.addBookmark(1)
        // Adding the same page twice still leaves a single row.
        fragment.addBookmark(1)
        val rows = File(dir, "ElvaviaBookmarksProvider.csv").readLines()
        assertEquals(1, rows.size)
        // A row ends with the document uid, the bookmark name and its page, here "|uid,Bookmark
        // 1,1".
        assertTrue(rows[0].endsWith("|${fragment.pspdffragment.document!!.uid},Bookmark 1,1"))

        // A new fragment on the same file gets its bookmark back from the file, not from the first
        // fragment.
        val again = ReaderHost(first).open()
        idleUntil { again.pspdffragment.document != null }
        assertEquals(listOf(1), again.pspdffragment.document!!.bookmarkProvider.bookmarks.map { it.pageIndex })

        val elsewhere = ReaderHost(other).open()
        idleUntil { elsewhere.pspdffragment.document != null }
        assertEquals(0, elsewhere.pspdffragment.document!!.bookmarkProvider.bookmarks.size)

        // A bookmark in the other document saves the file again: each keeps its own.
        elsewhere.addBookmark(0)
        // Each file reopened after the second save: first still has page 1 only, and other has
        // page 0 only.
        for ((file, pages) in listOf(first to listOf(1), other to listOf(0))) {
            val reopened = ReaderHost(file).open()
            idleUntil { reopened.pspdffragment.document != null }
            assertEquals(pages, reopened.pspdffragment.document!!.bookmarkProvider.bookmarks.map { it.pageIndex })
        }
    }
}
