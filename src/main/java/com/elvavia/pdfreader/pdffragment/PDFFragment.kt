/*
 * Hosts a PSPDFKit PdfFragment as a child fragment and connects it to the reader activity through
 * a weakly held delegate. onCreate builds the child from the delegate's file URI, using an archive
 * provider for DLY archives and a plain URI otherwise, registers the document listener and the
 * search highlighter, and commits the child into pdf_container. The listener callbacks drive
 * updatePageState, which turns a page index into a reading-direction label, moves the seek bar,
 * sets the logging context and sends a debounced page-change notice. Lifecycle callbacks are
 * passed to the child by hand, and the last page seen is kept so resume and unhide can restore it.
 */
package com.elvavia.pdfreader.pdffragment

import android.content.SharedPreferences
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.ModeType
import com.elvavia.pdfreader.PDFReaderLogger
import com.elvavia.pdfreader.PDFReaderLogger.FileType
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.defineDocContext
import com.elvavia.pdfreader.definePDFViewContext
import com.elvavia.pdfreader.delagate.HandleWith
import com.elvavia.pdfreader.delagate.ReaderActivityDelegate
import com.elvavia.pdfreader.provider.DlyPdfDataProvider
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.bookmarks.Bookmark
import com.pspdfkit.configuration.page.PageLayoutMode
import com.pspdfkit.configuration.page.PageScrollDirection
import com.pspdfkit.configuration.page.PageScrollMode
import com.pspdfkit.configuration.theming.ThemeMode
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.listeners.DocumentListener
import com.pspdfkit.ui.PdfFragment
import com.pspdfkit.ui.search.PdfSearchViewModular
import com.pspdfkit.ui.search.SearchResultHighlighter
import com.pspdfkit.ui.settings.SettingsModePicker
import java.io.File
import java.lang.ref.WeakReference

class PDFFragment: Fragment(), SettingsModePicker.OnModeChangedListener {

    /**
     * Assigned only by initPdfFragment when a delegate exists, and swapped by reloadPsPdfKit, so
     * several methods check isInitialized first.
     */
    lateinit var pspdffragment: PdfFragment


    /**
     * Held weakly so this fragment does not keep the delegate alive; every use goes through get()
     * and copes with a null result.
     */
    internal var delegate : WeakReference<ReaderActivityDelegate>? = null

    /**
     * Created in onCreate and used only to delay page-change notices, so pending notices can be
     * dropped together.
     */
    internal lateinit var handler: Handler

    /**
     * Created only if an activity is attached during initPdfFragment; the same instance moves to
     * each new child in reloadPsPdfKit.
     */
    var highlighter: SearchResultHighlighter? = null
    internal var mysearcheventlistener: SearchResultHighlighter.SearchResultHighlighterListener? = null
    internal var runner: java.lang.Runnable? = null
   
    var settingsIsOpen : Boolean = false
    internal var alldocumentsbookmark: ArrayList<Bookmark> = ArrayList()

    /**
     * Set in initPdfFragment from the kind of source opened; it stays DLY when no URI is given.
     */
    private var fileType : FileType = FileType.DLY
    internal var bonuslist : ArrayList<Map<String, Any>> = arrayListOf()

    /**
     * -1 means no page recorded yet; written by onPageChanged and onStop and read back in onResume
     * and onHiddenChanged.
     */
    private var pageIndexBeforeOnStop : Int = -1

    /**
     * Resolved on first access by the lazy initializer built from this fragment; it may be null,
     * so every read uses a safe call.
     */
    internal val prefs: SharedPreferences? by lazy(ReaderPrefsProvider(this))

    internal val bottomBar : View? by lazy(BarViewInflater(this))

    /**
     * True until the first load callback and reset in onDestroy, so the logging context and
     * bookmarks are set up only once per document.
     */
    var firstLoad = true

    private val documentListener = object : DocumentListener {
        override fun onDocumentLoadFailed(exception: Throwable) {
            Logger.log(Log.ERROR, exception.localizedMessage);
        }
        // With inverted reading, a document that opens at index 0 jumps to the last index, e.g. 9
        // of 10 pages, which pageIndexForReadingDirection labels as 0.
        override fun onDocumentLoaded(document: PdfDocument) {
            if(firstLoad) {
                if((fileType == FileType.DLY)) {
                    PDFReaderLogger.defineDlyWith(document.uid)
                }
                Logger.defineDocContext(fileType, document.uid)
                loadBookMarks()
            }
            if(invertedReading()) {
                if (pspdffragment.pageIndex == 0) {
                    setPageIndex(lastPage(), false)
                }
            }
            updatePageState(pspdffragment.pageIndex)
            setBottomBarListener(bottomBar!!)
            firstLoad = false
        }

        // Returning true marks the tap as handled. A tap while the settings picker is shown only
        // closes it. For a link, the delegate picks a HandleWith, and READER is used when there is
        // no delegate. NOTHING skips the action and returns true. READER runs the action and
        // returns false. An annotation without a link leaves result null, so it runs the action
        // and returns true.
        override fun onPageClick(document: PdfDocument, pageIndex: Int, event: MotionEvent?, pagePosition: PointF?, clickedAnnotation: Annotation?): Boolean {
            val settingsMode : SettingsModePicker? = activity?.findViewById(R.id.settingsMode)
            if(settingsMode?.visibility == View.VISIBLE) {
                showSettingsMenu(false)
                return false;
            }
            var result : HandleWith? = null
            if (clickedAnnotation != null) {
                val url = getLink(clickedAnnotation)
                if(url != null) {
                    result = delegate?.get()?.handleUrl(url) ?: HandleWith.READER
                }
                if(result != HandleWith.NOTHING) {
                    delegate?.get()?.tapOnAction()
                    action(clickedAnnotation)
                }
                return result != HandleWith.READER
            }
            return false
        }

        override fun onPageChanged(document: PdfDocument, pageIndex: Int) {
            pageIndexBeforeOnStop = pageIndex
            updatePageState(pageIndex)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pdf, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null instead of savedInstanceState keeps the superclass from restoring saved
        // state, so the child is always built fresh by initPdfFragment.
        super.onCreate(null)
        handler = Handler()
        initPdfFragment()
        showSettingsMenu(settingsIsOpen)
        setSettingsMenuState()
    }

    override fun onResume() {
        super.onResume()
        // No child exists when onCreate ran without a delegate.
        if(!(::pspdffragment.isInitialized)) {
            return
        }
        pspdffragment.onResume()
        // Only a visible fragment rebinds the bottom bar, replays the loaded document to the child
        // and returns to the page recorded before stopping.
        if(isVisible) {
            setBottomBarListener(bottomBar!!)
            val document = pspdffragment.document
            if (document != null) {
                pspdffragment.onDocumentLoaded(document)
                if (pageIndexBeforeOnStop > -1) {
                    pspdffragment.setPageIndex(pageIndexBeforeOnStop, false)
                }
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The same steps as in onResume, run when the fragment is shown again.
        if(isVisible) {
            setBottomBarListener(bottomBar!!)
            val document = pspdffragment.document
            if (document != null) {
                pspdffragment.onDocumentLoaded(document)
                if (pageIndexBeforeOnStop > -1) {
                    pspdffragment.setPageIndex(pageIndexBeforeOnStop, false)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The help pop-up shows when the flag is true or missing, and before the child check, so
        // it appears even without a document; a null prefs skips it.
        if(prefs?.getBoolean("READER_FIRST_OPEN", true) == true) {
            popUpHelp()
        }
        if(!(::pspdffragment.isInitialized)) {
            return
        }
        pspdffragment.onStart()
    }

    override fun onStop() {
        super.onStop()
        if(::pspdffragment.isInitialized) {
            // Saved before the child stops, so onResume can return to this page.
            pageIndexBeforeOnStop = pspdffragment.pageIndex
            pspdffragment.onStop()
        }
    }

    /**
     * The listener and highlighter are removed before the child is detached and destroyed. The
     * activity's views then lose their listeners so they no longer point at this fragment.
     */
    override fun onDestroy() {
        firstLoad = true
        arguments?.clear()
        if(::pspdffragment.isInitialized) {
            pspdffragment.setOnDocumentLongPressListener(null)
            pspdffragment.removeDocumentListener(documentListener)
            val highlighter = highlighter
            if (highlighter != null) {
                pspdffragment.removeDrawableProvider(highlighter)
            }
            detachPSPDFKitFrag()
            pspdffragment.onDestroy()
        }
        super.onDestroy()
        highlighter = null
        alldocumentsbookmark.clear()
        delegate?.clear()
        delegate = null
        activity?.let { act ->
            act.findViewById<SeekBar>(R.id.seekBar)?.setOnSeekBarChangeListener(null)
            act.findViewById<SettingsModePicker>(R.id.settingsMode)?.setOnModeChangedListener(null)
            act.findViewById<PdfSearchViewModular>(R.id.searchModularView)?.setSearchViewListener(null)
            act.findViewById<AppCompatImageButton>(R.id.splitview)?.setOnClickListener(null)
        }
    }
    
    /**
     * Does nothing without a delegate. Without a URI a child is still made from a fixed file path,
     * so pspdffragment ends up set. With a URI, its encoded path is saved as readerlastUri first.
     */
    private fun initPdfFragment() {
        delegate?.let {
            val uri = it.get()?.fileUri()
            val frag = if (uri == null) {
                PdfFragment.newInstance(
                    Uri.fromFile(File("/Data/nofileexiste.txt")) ,
                    pdfConfiguration()
                )
            } else {
                prefs?.edit {
                    putString("readerlastUri", uri.encodedPath)
                }
                // A DLY archive is opened through its data provider and that provider's password
                // instead of the URI.
                if (it.get()!!.isDlyArchive()) {
                    val archiveProvider =
                        it.get()!!.archiveProvider(ModeType.PDF)!! as DlyPdfDataProvider
                    fileType = FileType.DLY
                    PdfFragment.newInstance(
                        archiveProvider,
                        archiveProvider.password,
                        pdfConfiguration()
                    )
                } else {
                    fileType = FileType.PDF
                    PdfFragment.newInstance(
                        uri ,
                        pdfConfiguration()
                    )
                }
            }
            pspdffragment = frag
            pspdffragment.addDocumentListener(documentListener)
            activity?.let { act->
                highlighter = SearchResultHighlighter(act)
                pspdffragment.addDrawableProvider(highlighter!!)
            }
            // Runs after the child exists and its listener is added, so attachPSPDFKitFrag's check
            // passes.
            attachPSPDFKitFrag()
        }
    }

    // Updates the seek bar, the logging context and notifies the delegate of the current page label
    private fun updatePageState(pageIndex: Int) {
        // The label index follows the reading direction, but the seek bar progress uses the raw
        // index.
        val labelIndex = pageIndexForReadingDirection(pageIndex)
        val label = formatLabel(labelIndex)
        val progress = progressForPage(pageIndex)
        activity?.findViewById<SeekBar>(R.id.seekBar)?.progress = progress
        Logger.definePDFViewContext(label, pspdffragment.getZoomScale(pageIndex))
        delegate?.get()?.let { readerDelegate ->
            readerDelegate.currentPageLabel(label)
            // A hidden fragment still reports the label but schedules no page-change notice.
            if (isHidden) {
                return
            }
            // Dropping pending notices means only the last page reached within 300 ms is sent,
            // e.g. quick flips to pages 3, 4 and 5 notify only for 5.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(PageChangeNotifier(readerDelegate, this, label, labelIndex), 300L)
        }
    }

    internal fun attachPSPDFKitFrag() {
        if(!(::pspdffragment.isInitialized)) {
            return
        }
        // commitNow adds the child at once, so it is in place when the method returns.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.pdf_container, pspdffragment)
            .disallowAddToBackStack()
            .commitNow()
    }

    internal fun detachPSPDFKitFrag() {
        if(!(::pspdffragment.isInitialized)) {
            return
        }
        // commitAllowingStateLoss lets the removal go through from onDestroy even after state has
        // been saved.
        if(pspdffragment.isAdded) {
            childFragmentManager
                .beginTransaction()
                .remove(pspdffragment)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Rebuilds the child with the current pdfConfiguration; it does nothing until a document has
     * loaded.
     */
    fun changeConfiguration() {
        val document = pspdffragment.document
        if (document != null) {
            reloadPsPdfKit(document)
        }
    }

    internal fun reloadPsPdfKit(document: PdfDocument) {
        // The listener and the search highlighter move to the new fragment, and the old state
        // (page, zoom) is copied, so the reload keeps the reader's position and search marks.
        pspdffragment.removeDocumentListener(documentListener)
        val state = pspdffragment.state
        // The new child reuses the loaded document, so nothing is read from the source again.
        val frag = PdfFragment.newInstance(document, pdfConfiguration())
        frag.state = state
        frag.addDocumentListener(documentListener)
        highlighter?.let { pspdffragment.removeDrawableProvider(it); frag.addDrawableProvider(it) }
        childFragmentManager.beginTransaction()
            .disallowAddToBackStack()
            .replace(R.id.pdf_container, frag)
            .disallowAddToBackStack()
            .commit()
        // commit is asynchronous, so the old child can stay in the container until the transaction
        // runs, while this field already points to the new one.
        pspdffragment = frag
    }

    /**
     * Each picker change is saved under its own preferences key as the enum name.
     */
    override fun OnThemeChange(themeMode : ThemeMode) {
        savePrefs("THEME_MODE", themeMode.name)
    }

    override fun OnScrollModeChange( scrollMode : PageScrollMode) {
        savePrefs("SCROLL_MODE", scrollMode.name)
    }

    override fun OnScrollDirectionChange( scrollDirection : PageScrollDirection) {
        savePrefs("SCROLL_DIRECTION", scrollDirection.name)
    }

    /**
     * Screen timeout changes are ignored.
     */
    override fun OnScreenTimeoutChange(timeoutMillis: Long) {
    }

    override fun OnPageLayoutChange( layoutMode: PageLayoutMode) {
        savePrefs ("LAYOUT_MODE", layoutMode.name)
    }

    /**
     * Only DLY archives can read inverted; false without a delegate or for plain PDFs.
     */
    internal fun invertedReading()=
        delegate?.get()?.let { readerDelegate ->
            if (readerDelegate.isDlyArchive()) {
                readerDelegate.invertedReading()
            } else {
                false
            }
        } ?: false

    /**
     * Mirrors the index when reading inverted, e.g. with 10 pages index 2 becomes 7.
     */
    internal fun pageIndexForReadingDirection(indexPage : Int): Int {
        return if(invertedReading()) {
            lastPage() - indexPage
        }
        else {
            indexPage
        }
    }

    internal fun lastPage() : Int {
        // An empty document gives -1.
        return pspdffragment.pageCount - 1
    }

    /**
     * Negative indexes and calls made before a document has loaded are ignored.
     */
    fun setPageIndex(pageIndex: Int, animated : Boolean) {
        val document = pspdffragment.document
        if (document != null && pageIndex > -1) {
            pspdffragment.setPageIndex(pageIndex, animated)
            updatePageState(pageIndex)
        }
    }

    private fun progressForPage(pageIndex: Int): Int {
        val maxPageIndex = lastPage()
        // Scales the index to 0..100 across the document, e.g. index 4 of 10 pages is 4/9*100 =
        // 44.4, rounded to 44. A one-page document divides 0 by 0, giving NaN, which converts to
        // 0.
        val progress : Float = (pageIndex.toFloat() / maxPageIndex) * 100
        return Math.rint(progress.toDouble()).toFloat().toInt()
    }

    private fun openSearch() {
        // Nothing happens without the search view.
        val modularViewIn = (activity?.findViewById<PdfSearchViewModular>(R.id.searchModularView)) ?: return
        // Does nothing until a document has loaded.
        modularViewIn.setDocument(pspdffragment.document ?: return, pspdffragment.configuration);
        // Search events go to a PDFFragmentSearch tied to this fragment, and the cancel button
        // gets a listener holding the search view.
        modularViewIn.setSearchViewListener(PDFFragmentSearch(this))
        modularViewIn.show()
        activity?.findViewById<Button>(R.id.cancel)?.setOnClickListener(CancelClickListener(modularViewIn))
   }

    /**
     * Every item also goes to the superclass, whose result is returned, so handled items are not
     * reported as consumed here. Bookmark adds the page shown now.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.option -> {
                showSettingsMenu(true)
            }
            R.id.bookmark -> {
                addBookmark(pspdffragment.pageIndex)
            }
            R.id.search -> {
                openSearch()
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
