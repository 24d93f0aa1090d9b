/*
 * Builds a PDF with one text per page, opens it through ReaderHost and reads the labels and pages
 * the fragment reported to the host. The layout comes from readerPrefs, written before open().
 */
package com.elvavia.pdfreader

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * The page label the reader shows as pages change: single pages, double pages (the first and last
 * alone), and right-to-left documents, which open on their last page, labelled as the first.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PageNumberingTest {
    /**
     * Each page count gets its own file, such as p3.pdf or p5.pdf, whose pages read "Page 1" to
     * "Page n".
     */
    private fun host(pages: Int) =
        ReaderHost(samplePdf(File(RuntimeEnvironment.getApplication().filesDir, "p$pages.pdf"), *Array(pages) { "Page ${it + 1}" }))

    @Test
    fun singleAndDoubleLayouts() {
        readerPrefs("SINGLE")
        val single = host(3)
        val singleFragment = single.open()
        idleUntil { singleFragment.pspdffragment.document != null }
        assertEquals("Page 1", single.labels.last())
        singleFragment.setPageIndex(2, false)
        assertEquals("Page 3", single.labels.last())

        readerPrefs("DOUBLE")
        val double = host(5)
        val doubleFragment = double.open()
        idleUntil { doubleFragment.pspdffragment.document != null }
        assertEquals("Page 1", double.labels.last())
        // Index 1 is the second page, shown together with the third; index 4, the last of five, is
        // shown alone.
        doubleFragment.setPageIndex(1, false)
        assertEquals("Pages 2 - 3", double.labels.last())
        doubleFragment.setPageIndex(4, false)
        assertEquals("Page 5", double.labels.last())
    }

    @Test
    fun rightToLeft() {
        readerPrefs("SINGLE")
        val host = host(3)
        val fragment = host.open()
        // Set before waiting for the document, so both hold by the time it has loaded.
        host.dly = true
        host.rightToLeft = true
        idleUntil { fragment.pspdffragment.document != null }
        // With three pages the document opens on index 2, the last one, labelled "Page 1".
        assertEquals(2, fragment.pspdffragment.pageIndex)
        assertEquals("Page 1", host.labels.last())
        idleUntil { host.pages.isNotEmpty() }
        // The reported page counts from the reading start: index 2 of 3 pages becomes 3 - 1 - 2 =
        // 0.
        assertEquals(0, host.pages.last())

        fragment.setPageIndex(0, false)
        assertEquals("Page 3", host.labels.last())
    }
}
