/*
 * Acts as a PDFFragment's ReaderActivityDelegate. open() puts a new fragment into an activity of
 * its own, and the fragment calls back here, where page labels and pages are appended to lists the
 * tests read with last(). The fragment holds this host only through a WeakReference, so the test
 * must keep its own reference for as long as it uses the fragment.
 */
package com.elvavia.pdfreader

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.elvavia.pdfreader.delagate.HandleWith
import com.elvavia.pdfreader.delagate.ReaderActivityDelegate
import com.elvavia.pdfreader.pdffragment.PDFFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.lang.ref.WeakReference

/**
 * The reader's side of a PDFFragment, as ReaderActivity plays it, keeping the page labels and
 * pages it is told; reading direction and DLY-ness are set by the test.
 */
internal class ReaderHost(private val file: File) : ReaderActivityDelegate {
    var dly = false
    var rightToLeft = false
    val labels = mutableListOf<String>()
    val pages = mutableListOf<Int>()

    /** A PDFFragment on the file, in an activity of its own, once its document is loaded. */
    fun open(): PDFFragment {
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = PDFFragment()
        // Set before the transaction, because commitNow runs the fragment's lifecycle at once.
        fragment.delegate = WeakReference(this)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Returned right after commitNow; the tests then wait for pspdffragment.document
        // themselves.
        return fragment
    }

    override fun fileUri(): Uri = Uri.fromFile(file)
    override fun isDlyArchive() = dly
    override fun context(): Context = RuntimeEnvironment.getApplication()
    override fun invertedReading() = rightToLeft
    /**
     * No archive provider, and every URL is left to the reader.
     */
    override fun archiveProvider(mode: ModeType): Any? = null
    override fun handleUrl(url: String) = HandleWith.READER
    override fun changeConfiguration() {}
    override fun tapOnAction() {}
    override fun bonuses() = ArrayList<Map<String, Any>>()
    /**
     * These lists are never cleared, so last() is always the latest report.
     */
    override fun currentPage(page: Int) { pages += page }
    override fun currentPageLabel(label: String) { labels += label }
    override fun gotoEntity(entityId: String) {}
    override fun returnToRead() {}
    override fun bottomBar(view: View, mode: ModeType) {}
}

/** The reader's preferences, as the display options and the first-open question keep them. */
internal fun readerPrefs(layoutMode: String) {
    // commit() writes at once, so the values are in place when the next fragment opened reads
    // them.
    RuntimeEnvironment.getApplication().getSharedPreferences("READER", Context.MODE_PRIVATE).edit()
        .putString("LAYOUT_MODE", layoutMode)
        .putBoolean("READER_FIRST_OPEN", false)
        .commit()
}
