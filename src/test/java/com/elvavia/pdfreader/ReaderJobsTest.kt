/*
 * Drives the reader as a user would and checks its views, preferences, started activities and
 * logged events. pdfMode goes through AppHost.run with page commands, while the other tests build
 * a SampleReader on the downloaded sample and use tap, settle and gotoPage. Before each test the
 * layout is set to single pages and eventLogger is added to Logger, collecting the name of every
 * logged event into events; after the test it is removed. Most UI steps are followed by settle()
 * so that posted work has finished before the asserts.
 */
package com.elvavia.pdfreader

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.datamanager.CatalogManager
import com.elvavia.datamanager.Document
import com.elvavia.logger.DataKey
import com.elvavia.logger.DataLoggerInterface
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.articlefragment.PagerRecyclerView
import com.elvavia.pdfreader.delagate.JavascriptActionDelegate
import com.pspdfkit.configuration.page.PageLayoutMode
import com.pspdfkit.configuration.page.PageScrollDirection
import com.pspdfkit.configuration.page.PageScrollMode
import com.pspdfkit.ui.PdfFragment
import com.pspdfkit.ui.search.PdfSearchViewModular
import com.pspdfkit.ui.settings.SettingsModePicker
import com.torvitec.application.AppHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The reader's jobs on the downloaded sample document (4 pages, 3 articles in 2 sections, two
 * audio bonuses on page 4), driven as the user and the pages drive it: opened from the page through
 * the start command's host (PDF mode), else with the intent and delegates the app gives it.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: AppHost
    /**
     * Only the names of the logged events, in the order they came.
     */
    private val events = mutableListOf<String>()
    private val eventLogger = object : DataLoggerInterface {
        // A map without the name key adds the string "null".
        override fun sendData(data: Map<String, String>) { events += data[DataKey.NAME.name].toString() }
    }

    @Before
    fun listen() {
        readerPrefs("SINGLE")
        // Logger is global, so the listener is removed after each test to stop it collecting the
        // next test's events.
        Logger.add(eventLogger)
    }

    @After
    fun stopListening() {
        Logger.remove(eventLogger)
    }

    private fun ReaderActivity.label() = findViewById<TextView>(R.id.textpage).text.toString()
    /** A tap on the page shows the bars, hidden while reading. */
    private fun ReaderActivity.showBars() {
        // The container is tapped, then settle() lets the bars change before the caller goes on.
        tap(findViewById(R.id.container))
        settle()
    }
    /**
     * Picks the item as if chosen from the options menu.
     */
    private fun ReaderActivity.menu(id: Int) = shadowOf(this).clickMenuItem(id)
    /**
     * Reads only the laid-out children of the list, in order, and each of them must hold a
     * TextView with that id.
     */
    private fun texts(list: ViewGroup, id: Int) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }
    /** What a list or a page holds, out of sight: its touch listeners, its search highlighters. */
    private fun <T> held(owner: T, type: Class<in T>, field: String) = type.getDeclaredField(field).apply { isAccessible = true }.get(owner) as List<*>

    /** The start command with these page lines after its start; what it printed. */
    private fun page(vararg lines: String): List<String> {
        // Unlike StoreBridgeTest, no token is added here, so the caller passes TOKEN itself; a
        // line starting with "host: " also fails the run.
        host = AppHost()
        return host.run(lines.joinToString("\n", postfix = "\n").byteInputStream()).lines().also { output ->
            assertTrue(output.none { it.startsWith("the app crashed") || it.startsWith("page: ") || it.startsWith("host: ") })
        }
    }

    @Test
    fun pdfMode() {
        // A new process: the catalog and the documents folder, which the app keeps in statics.
        Document.documentsFolderRootPath = null
        // Clears the static catalog by reflection so the run starts as a fresh process would.
        CatalogManager::class.java.getDeclaredField("default_").apply { isAccessible = true }.set(null, null)
        // Clearing the preferences also undoes the single layout set before the test, and it makes
        // the first-opening question come up, which "click button2" answers.
        app.getSharedPreferences("READER", Context.MODE_PRIVATE).edit().clear().commit()
        // As the page does: the sample downloaded, opened (the first-opening question answered
        // no), closed with back and opened again.
        val output = page(TOKEN, "documentMainAction @101", "documentMainAction @101", "click button2", "back", "documentMainAction @101")
        // Each opening: the reader in front, and the reading state told to the page.
        for (at in output.indices.filter { output[it] == "> documentMainAction @101" }.drop(1)) {
            // The lines one command printed: everything after its "> " echo up to the next echoed
            // command. drop(1) above skips the first documentMainAction, which is the download.
            val step = output.drop(at + 1).takeWhile { !it.startsWith("> ") }
            assertTrue(step.contains("front: com.elvavia.pdfreader.ReaderActivity"))
            // The last js line of each step must be updateDownloadState, and its state is 2 after
            // each opening.
            val state = Regex("""js: window\.updateDownloadState\.zone\.run\(.*componentFn\('(.*)'\);\}\);""").matchEntire(step.last { it.startsWith("js: ") })!!
            assertEquals(2.0, JSONObject(state.groupValues[1]).getDouble("state"), 0.0)
        }
        // The line right after "> back" shows the main activity back in front.
        assertEquals("front: com.torvitec.application.MainActivity", output[output.indexOf("> back") + 1])
        val activity = host.front as ReaderActivity
        assertEquals("Stand-in Weekly n°12", activity.findViewById<TextView>(R.id.toolbar_title).text.toString())
        val reader = activity.fragpdf
        // The page is drawn as the first child of the fragment's view.
        val pageView = (reader.pspdffragment.view as ViewGroup).getChildAt(0) as ImageView
        idleUntil { pageView.drawable is BitmapDrawable }
        assertEquals(4, reader.pspdffragment.pageCount)
        assertEquals("Page 1", activity.label())

        // A tap shows the bars, hidden at opening.
        val topBar = activity.findViewById<View>(R.id.topBar)
        // The bars are hidden at opening.
        assertEquals(View.INVISIBLE, topBar.visibility)
        activity.tap(pageView)
        settle()
        assertEquals(View.VISIBLE, topBar.visibility)

        // A tap on the link at the foot of page 1 (PDF points 36,74 - 226,94 on a 420 x 595 page):
        // followed, the bars left as they are.
        val scale = pageView.drawable.intrinsicWidth / 420f
        // scale is drawable pixels per PDF point for a page 420 points wide. The link's centre is
        // x = (36 + 226) / 2 = 131 and y = (74 + 94) / 2 = 84, flipped to 595 - 84 = 511 because
        // PDF y grows upward; the point is then scaled and mapped by the image matrix into view
        // coordinates.
        val point = floatArrayOf(131f * scale, (595f - 84f) * scale).also { pageView.imageMatrix.mapPoints(it) }
        // Added to the view's place in the window to get the tap point.
        val at = IntArray(2).also { pageView.getLocationInWindow(it) }
        activity.tapAt(at[0] + point[0], at[1] + point[1])
        settle()
        assertTrue(events.contains("outlink++page_1++https://example.org/"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertEquals(View.VISIBLE, topBar.visibility)

        // The seek bar dragged to the end, then the page the app asks for.
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        val slider = shadowOf(seekBar).onSeekBarChangeListener
        // The progress is set and the listener is called by hand with fromUser true, as a drag
        // would call it.
        seekBar.progress = 100
        slider.onProgressChanged(seekBar, 100, true)
        // The label follows the drag, while the page itself only changes when tracking stops, to
        // index 3.
        assertEquals("Page 4", activity.label())
        slider.onStopTrackingTouch(seekBar)
        assertEquals(3, reader.pspdffragment.pageIndex)
        // gotoPage counts from 1, so page 2 is index 1.
        activity.gotoPage(2)
        settle()
        assertEquals("Page 2", activity.label())
        // Index 1 out of a last index of 3 gives 100 * 1 / 3 = 33.
        assertEquals(33, seekBar.progress)
    }

    @Test
    fun articleMode() {
        val reader = SampleReader(downloadedSample())
        val activity = reader.activity
        // gotoPage(3) goes to index 2.
        activity.gotoPage(3)
        settle()
        val btnArticle = activity.findViewById<Button>(R.id.btnArticle)
        assertEquals("Articles(2)", btnArticle.text.toString())
        activity.showBars()
        activity.tap(btnArticle)
        settle()
        assertEquals(ModeType.ARTICLE, activity.readingMode)
        // Article mode hides the PDF fragment and shows the article one.
        assertTrue(activity.fragpdf.isHidden && activity.fragarticle.isVisible)
        assertEquals("1", activity.fragarticle.entityIdToRestore)
        // A drag down the article is left to the page, not claimed by the list.
        val pager = activity.findViewById<PagerRecyclerView>(R.id.recyclerView)
        // Purely vertical: x stays at 200 while y goes from 300 to 150, 50 ms later.
        pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 300f, 0))
        assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 200f, 150f, 0)))

        // The sections bar: a section's first article; shown again, it keeps one touch listener.
        val sections = activity.findViewById<RecyclerView>(R.id.sections)
        assertEquals(listOf("NEWS", "CULTURE"), texts(sections, R.id.text))
        // mOnItemTouchListeners is RecyclerView's private list, read by reflection; it holds one
        // listener before the bars are shown again.
        assertEquals(1, held(sections, RecyclerView::class.java, "mOnItemTouchListeners").size)
        activity.showBars()
        // The second child is CULTURE.
        activity.tap(sections.getChildAt(1))
        settle()
        assertEquals("3", activity.fragarticle.entityIdToRestore)
        // The PDF follows the jump: the article's page.
        assertEquals(3, activity.fragpdf.pspdffragment.pageIndex)
        assertEquals("Page 4", activity.label())

        // A swipe back to the article before: its page is told.
        pager.smoothScrollToPosition(1)
        settle()
        assertEquals("2", activity.fragarticle.entityIdToRestore)
        assertEquals(2, activity.fragpdf.pspdffragment.pageIndex)
        // reader.articles holds the articles reported to the app, and the last one is "2".
        assertEquals(listOf("2"), reader.articles.takeLast(1))

        // The font size, kept in the reader's preferences, from 15 up to 20.
        activity.menu(R.id.font_size)
        val plus = activity.findViewById<Button>(R.id.a_plus)
        // Six taps are more than going from 15 to 20 needs, so the maximum is reached and the plus
        // button gets disabled.
        repeat(6) { activity.tap(plus) }
        assertEquals(20, app.getSharedPreferences("READER", Context.MODE_PRIVATE).getInt("FONT_SIZE", 0))
        assertFalse(plus.isEnabled)

        // A picture tapped in the article: its screen, with its legend.
        val page = pager.getChildAt(0).findViewById<WebView>(R.id.webview)
        // The object the page calls as android_interface.
        val bridge = shadowOf(page).getJavascriptInterface("android_interface") as JavascriptActionDelegate
        bridge.onItemClicked("""{"itemModel":{"content":{"src":"/api/document/current/xmlv3/image/photo.jpg","text":"The <i>town</i> hall"}}}""")
        val image = reader.started(ImageActivity::class.java)
        // The image bytes handed to ImageActivity equal the file named by src, found in the
        // sample's Images folder.
        assertArrayEquals(File("stubs/sample/101/xmlcontentv3/Images/photo.jpg").readBytes(), image.intent.getByteArrayExtra("image"))
        // The legend is shown with its markup removed.
        assertEquals("The town hall", image.get().findViewById<TextView>(R.id.legend).text.toString())
        image.get().findViewById<View>(R.id.btn_close).performClick()
        assertTrue(image.get().isFinishing)

        // Back to the PDF, on the article's page.
        activity.showBars()
        activity.tap(activity.findViewById(R.id.btnPDF))
        settle()
        assertEquals(ModeType.PDF, activity.readingMode)
        // Back in PDF mode on the page of article "2", index 2.
        assertEquals("Page 3", activity.label())
    }

    @Test
    fun tableOfContents() {
        // toc.json: the contents page, whose link goes to the article.
        val reader = SampleReader(downloadedSample())
        val tocButton = reader.activity.findViewById<View>(R.id.toc)
        // It opens on the article being read: on page 1, which has none, the first one.
        reader.activity.showBars()
        reader.activity.tap(tocButton)
        // Page 1 has no article, so the first entity, "1", is sent.
        assertEquals("1", shadowOf(reader.activity).nextStartedActivity.getStringExtra("entity"))
        // gotoPage(4), index 3, is the page of article "3".
        reader.activity.gotoPage(4)
        settle()
        reader.activity.tap(tocButton)
        val intent = shadowOf(reader.activity).nextStartedActivity
        assertEquals("3", intent.getStringExtra("entity"))
        // Built from the intent the reader started, so the entity extra reaches it.
        val toc = Robolectric.buildActivity(TocActivity::class.java, intent).create()
        val tocPage = toc.get().findViewById<WebView>(R.id.webview)
        // The page load is reported before resume; after resume the activity selects the entity in
        // the page.
        shadowOf(tocPage).performSuccessfulPageLoadClientCallbacks()
        toc.start().resume().visible()
        settle()
        assertEquals("rxe.setCurrentEntity(\"3\")", shadowOf(tocPage).lastEvaluatedJavascript)
        (shadowOf(tocPage).getJavascriptInterface("android_interface") as TocActivity).onLinkClicked("#/entity/2")
        settle()
        // Following a link closes the table of contents.
        assertTrue(toc.get().isFinishing)
        // Destroying it brings the reader into article mode on the linked entity.
        toc.pause().stop().destroy()
        settle()
        assertEquals(ModeType.ARTICLE, reader.activity.readingMode)
        assertEquals("2", reader.activity.fragarticle.entityIdToRestore)
        // The picked article is the current one: the PDF shows its page.
        reader.activity.showBars()
        reader.activity.tap(reader.activity.findViewById(R.id.btnPDF))
        settle()
        // The page of article "2", index 2.
        assertEquals("Page 3", reader.activity.label())

        // Without XML content: the summary page of the archive.
        val plain = File(app.filesDir, "plain").apply { File("stubs/sample/101").copyRecursively(this, true) }
        // The copy keeps everything from the sample except its XML content folder.
        File(plain, "xmlcontentv3").deleteRecursively()
        val pageToc = SampleReader(downloadedSample(plain, "plain.dly"))
        pageToc.activity.showBars()
        pageToc.activity.tap(pageToc.activity.findViewById(R.id.toc))
        // Without XML content the toc button jumps to the summary page, page 2, instead of
        // starting TocActivity.
        assertEquals("Page 2", pageToc.activity.label())
    }

    @Test
    fun splitView() {
        val reader = SampleReader(downloadedSample())
        val activity = reader.activity
        activity.gotoPage(3)
        settle()
        // Bookmarks page 3, index 2.
        activity.menu(R.id.bookmark)
        activity.showBars()
        activity.tap(activity.findViewById(R.id.splitview))
        val split = reader.started(SplitViewActivity::class.java)
        settle()
        val list = split.get().findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("Page 1", "Page 2", "Page 3", "Page 4"), texts(list, R.id.label))
        // The archive's own thumbnails; the bookmarked page marked.
        assertTrue((0..3).all { (list.getChildAt(it).findViewById<ImageView>(R.id.thumbnail).drawable as BitmapDrawable).bitmap.width == 42 })
        // Each thumbnail is a bitmap 42 pixels wide, and only the third page, the bookmarked one,
        // is marked.
        assertEquals(listOf(false, false, true, false), (0..3).map { list.getChildAt(it).findViewById<View>(R.id.fav).visibility == View.VISIBLE })

        // The bonus tab: each bonus's page (both are on page 4), where a tap goes.
        split.get().tap(split.get().findViewById(R.id.btnBonus))
        settle()
        assertEquals(listOf("Page 4", "Page 4"), texts(list, R.id.label))
        // Tapping a bonus closes the split view and moves the PDF to that bonus's page, index 3.
        split.get().tap(list.getChildAt(0))
        assertTrue(split.get().isFinishing)
        assertEquals(3, reader.pdf.pspdffragment.pageIndex)

        // The bookmarks tab: the bookmark deleted.
        activity.showBars()
        activity.tap(activity.findViewById(R.id.splitview))
        val againController = reader.started(SplitViewActivity::class.java)
        val again = againController.get()
        again.tap(again.findViewById(R.id.btnBookmark))
        // Back from another app: still the bookmarks, one touch listener.
        againController.pause().stop().restart().resume()
        settle()
        val bookmarks = again.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("Page 3"), texts(bookmarks, R.id.label))
        // Leaving and coming back through restart keeps the bookmarks tab and does not add a
        // second touch listener.
        assertEquals(1, held(bookmarks, RecyclerView::class.java, "mOnItemTouchListeners").size)
        shadowOf(again).clickMenuItem(R.id.edit)
        // In edit mode a tap selects the row, which its mask shows.
        again.tap(bookmarks.getChildAt(0))
        assertEquals(View.VISIBLE, bookmarks.getChildAt(0).findViewById<View>(R.id.mask).visibility)
        shadowOf(again).clickMenuItem(R.id.delete)
        settle()
        assertEquals(0, bookmarks.childCount)
        assertTrue(reader.pdf.pspdffragment.document!!.bookmarkProvider.bookmarks.isEmpty())
        // The deletion reaches both the fragment's document and the bookmarks file.
        assertTrue(File(app.filesDir, "ElvaviaBookmarksProvider.csv").readLines().isEmpty())
    }

    @Test
    fun bookmarks() {
        val first = SampleReader(downloadedSample())
        // gotoPage(2) goes to index 1, the page expected back below.
        first.activity.gotoPage(2)
        settle()
        first.activity.menu(R.id.bookmark)
        // The activity is ended before the next reader opens the same file.
        first.controller.pause().stop().destroy()

        val again = SampleReader(downloadedSample())
        assertEquals(listOf(1), again.pdf.pspdffragment.document!!.bookmarkProvider.bookmarks.map { it.pageIndex })
        // One row is left in the file for that single bookmark.
        assertEquals(1, File(app.filesDir, "ElvaviaBookmarksProvider.csv").readLines().size)
    }

    @Test
    fun search() {
        // Asked for while the document could not be read: nothing to search in.
        val unread = ReaderHost(File(app.filesDir, "unread.pdf")).open()
        // No test here writes unread.pdf, so the fragment has no document. The box gets the search
        // view's id and starts hidden, so any attempt to show it would be seen.
        val box = PdfSearchViewModular(unread.requireActivity()).apply { id = R.id.searchModularView; visibility = View.GONE }
        unread.requireActivity().findViewById<ViewGroup>(android.R.id.content).addView(box)
        unread.onOptionsItemSelected(RoboMenuItem(R.id.search))
        // Still hidden: without a document, search does not open.
        assertEquals(View.GONE, box.visibility)

        val reader = SampleReader(downloadedSample())
        val activity = reader.activity
        activity.menu(R.id.search)
        val searchView = activity.findViewById<PdfSearchViewModular>(R.id.searchModularView)
        assertEquals(View.VISIBLE, searchView.visibility)
        // Child 1 of the search view is the query field, and child 2 is the results list.
        val query = searchView.getChildAt(1) as EditText
        query.setText("concerts")
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = searchView.getChildAt(2) as ListView
        // Results arrive asynchronously, so the test waits for the first one.
        idleUntil { results.adapter.count > 0 }
        settle()
        val clear = activity.findViewById<Button>(R.id.search_clear_btn)
        assertEquals(View.VISIBLE, clear.visibility)

        // The last result, on page 4, is shown and marked.
        val last = results.adapter.count - 1
        // The last result is at index count - 1.
        results.performItemClick(results.getChildAt(last), last, 0)
        settle()
        assertEquals("Page 4", activity.label())
        assertEquals(1, reader.pdf.highlighter!!.searchResults.size)
        // The display options reload the page: the marks stay on it.
        reader.pdf.changeConfiguration()
        settle()
        // PdfFragment's private highlighters list, read by reflection, holds the reader's
        // highlighter exactly once after the reload.
        assertEquals(listOf(reader.pdf.highlighter), held(reader.pdf.pspdffragment, PdfFragment::class.java, "highlighters"))

        activity.tap(clear)
        // Clearing empties both the results list and the marks.
        assertEquals(0, results.adapter.count)
        assertEquals(0, reader.pdf.highlighter!!.searchResults.size)
        activity.tap(activity.findViewById(R.id.cancel))
        assertEquals(View.GONE, searchView.visibility)
    }

    @Test
    fun displayOptions() {
        val reader = SampleReader(downloadedSample())
        val activity = reader.activity
        activity.menu(R.id.option)
        settle()
        val picker = activity.findViewById<SettingsModePicker>(R.id.settingsMode)
        assertEquals(View.VISIBLE, picker.visibility)
        // One row each: scroll direction, page layout, page transition, theme; choices in order.
        fun choose(row: Int, choice: Int) {
            // Each row's second child is its RadioGroup, and choice is the index of the button in
            // it.
            val group = (picker.getChildAt(row) as ViewGroup).getChildAt(1) as RadioGroup
            activity.tap(group.getChildAt(choice))
            settle()
        }
        // The choices are the second direction, third layout, second transition and second theme,
        // read back below as VERTICAL, DOUBLE, CONTINUOUS and NIGHT.
        choose(0, 1)
        choose(1, 2)
        choose(2, 1)
        choose(3, 1)
        val prefs = app.getSharedPreferences("READER", Context.MODE_PRIVATE)
        assertEquals(listOf("VERTICAL", "DOUBLE", "CONTINUOUS", "NIGHT"), listOf("SCROLL_DIRECTION", "LAYOUT_MODE", "SCROLL_MODE", "THEME_MODE").map { prefs.getString(it, null) })
        val configuration = reader.pdf.pspdffragment.configuration
        assertEquals(PageScrollDirection.VERTICAL, configuration.scrollDirection)
        assertEquals(PageLayoutMode.DOUBLE, configuration.layoutMode)
        assertEquals(PageScrollMode.CONTINUOUS, configuration.scrollMode)
        // The NIGHT theme shows up as inverted colours.
        assertTrue(configuration.isInvertColors)
        activity.gotoPage(2)
        settle()
        // In double pages, page 2 is shown together with page 3.
        assertEquals("Pages 2 - 3", activity.label())
    }

    @Test
    fun helpAndAbout() {
        val reader = SampleReader(downloadedSample())
        val activity = reader.activity
        activity.menu(R.id.help)
        val help = reader.started(HelpActivity::class.java)
        val page = help.get().findViewById<WebView>(R.id.webview)
        // The help page is loaded from the app's assets.
        assertEquals("file:///android_asset/@elvavia-com/pdf-reader-help/iframe_navigation.html", shadowOf(page).lastLoadedUrl)
        (shadowOf(page).getJavascriptInterface("android_interface") as HelpActivity).closeHelp()
        // closeHelp, called as the page would call it, finishes the activity.
        assertTrue(help.get().isFinishing)

        activity.menu(R.id.about)
        // The about box is a dialog, not an activity.
        val about = ShadowDialog.getLatestDialog()
        assertEquals("7.3.0\n2011122315", about.findViewById<TextView>(R.id.version).text.toString())
        about.findViewById<View>(R.id.btn_close_popup).performClick()
        // The close button dismisses it.
        assertFalse(about.isShowing)
    }

    private companion object {
        /**
         * The same start as in StoreBridgeTest: an anonymous token with store 3 selected.
         */
        const val TOKEN = """tokenChange {"token":"anonymous-token","isAuthentified":false,"storeSelected":{"id":3,"label":"Kiosque"}}"""
    }
}
