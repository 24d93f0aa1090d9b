package com.elvavia.hybridwebapp.tools

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.elvavia.datamanager.DLYDocument
import com.elvavia.datamanager.Document
import com.elvavia.hybridwebapp.webkit.HybridNativeInterface
import com.elvavia.pdfreader.ReaderActivity
import com.elvavia.pdfreader.gotoEntity
import com.elvavia.pdfreader.gotoPage
import com.elvavia.pdfreader.delagate.HandleWith
import com.elvavia.pdfreader.delagate.ReaderBonusDelegate
import com.elvavia.pdfreader.delagate.ReaderDelegate

import java.lang.ref.WeakReference

/** A bridge between the hybrid WebView and the pdfreader SDK
 *
 * @property nativeInterface A reference to the hybrid webapp interface allowing communication between the ReaderActivity and HybridActivity
 * @property currentDocument The currently opened magazine
 */
class HybridAppReader(private val nativeInterface: HybridNativeInterface): ReaderDelegate, ReaderBonusDelegate {

    private var readerActivity: ReaderActivity? = null
    private var openAtPageOrEntity: Any? = null
    private var currentPages: List<Int>? = null
    private var currentArticle: String? = null

    var currentDocument: Document? = null
        private set

    /** Start reading a document. Recourse to the pdfreader module
     *
     * @param document A document to read
     * @param pageNum A page to display after opening the reader
     * @param entityId An entity to display after opening the reader, takes precedence over pageNum
     */
    fun read(document: Document, pageNum: Int? = null, entityId: String? = null) {

        // Only one document can be open at a time. A call made while one is open is dropped, and
        // currentDocument is cleared only by exitReader or by the failure path below.
        if (currentDocument != null)
            return

        try {

            currentDocument = document

            nativeInterface.updateReadingState(document, true)

            Intent(nativeInterface.context, ReaderActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                nativeInterface.context.startActivity(this)
                // Clears any target left by an earlier read. entityId wins over pageNum, and a
                // pageNum of 0 or below means no target.
                openAtPageOrEntity = null
                // startActivity returns before the reader exists, so this target is in place
                // before onActivityResumed reads it.
                if (entityId != null) {
                    openAtPageOrEntity = entityId
                } else if (pageNum != null && pageNum > 0) {
                    openAtPageOrEntity = pageNum
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Undoes the state set above so a later read is not refused.
            currentDocument = null
            nativeInterface.updateReadingState(document, false)
        }
    }

    /** Open a page in reader
     *
     * @param pageNum The page to display in reader
     */
    fun goto(pageNum: Int) {

        // Does nothing until onActivityCreated has stored the reader.
        readerActivity?.also {
            it.gotoPage(pageNum)
        }
    }

    /** Open an entity in reader
     *
     * @param xmlEntity The xml uuid of the concerned entity
     */
    fun goto(xmlEntity: String) {

        readerActivity?.also {
            it.gotoEntity(xmlEntity)
        }
    }

    // region ReaderDelegate implementation

    override fun documentTitle(): String? {

        return currentDocument?.run {
            // getJSONObject and getString throw if a key is missing. With publication_title "Mag"
            // and issue_title "12", the title is "Mag n°12".
            val meta = toJson().getJSONObject("metadata")
            val magTitle = meta.getString("publication_title")
            val issueNumber = meta.getString("issue_title")
            "$magTitle n\u00b0$issueNumber"
        }
    }

    override fun exitReader() {

        // Clearing currentDocument is what lets the next read through.
        currentDocument = null
        readerActivity = null
        nativeInterface.bonus.getBonusController().release()
    }

    override fun fileUrl(): Uri? {

        return currentDocument?.filePath?.let {
            Uri.parse(it.toURI().toString())
        }
    }

    override fun handleUrl(url: String): HandleWith {

        return if (url?.startsWith("launch://") == true) {
            HandleWith.NOTHING
        } else {
            HandleWith.READER
        }
    }

    override fun onTipClicked(entityId: String, tip: String) {
        // Nothing to do
    }

    // endregion

    // region ReaderBonusDelegate implementation

    override fun openBonuses(
        bonuses: ArrayList<Map<String, Any>>,
        timeIntervalClosure: (Long, Map<String, Any>) -> Unit
    ) {
        currentDocument?.also { document ->
            (document as? DLYDocument)?.also {
                nativeInterface.bonus.open(bonuses, it, timeIntervalClosure)
            }
        }

        // Runs even when no bonus was opened or the document is not a DLYDocument.
        nativeInterface.bonus.getBonusController().isClosable = false
    }

    override fun changePage(atPage: List<Int>, withChangeReadingMode: Boolean) {

        // Lists are compared by content, so a repeated page set is ignored. An article change
        // clears currentPages, so the same pages fire again afterwards.
        if (atPage == currentPages)
            return

        currentPages = atPage
        currentArticle = null

        if (currentDocument is DLYDocument)
            nativeInterface.bonus.changePage(atPage, withChangeReadingMode)
    }

    override fun changeArticle(identifier: String, withChangeReadingMode: Boolean) {

        if (identifier == currentArticle)
            return

        currentArticle = identifier
        currentPages = null

        if (currentDocument is DLYDocument)
            nativeInterface.bonus.changeArticle(identifier, withChangeReadingMode)
    }

    override fun openReaderWithRxe(): Boolean {

        // True only when read was given an entityId that the reader has not shown yet.
        return openAtPageOrEntity is String
    }

    // endregion

    // LifecycleHandler:

    /**
     * Called after activity onResume
     * update reading state
     * display the requested page or rxe entity if needed
     *
     */
    internal fun onActivityResumed(activity: ReaderActivity) {

        currentDocument?.also {
            nativeInterface.updateReadingState(it, false)
        }

        // The local copy allows the smart cast. The target is cleared once shown, so a later
        // resume leaves the reader where the user went.
        when (val openAtPageOrEntity = openAtPageOrEntity) {

            is String -> {
                goto(openAtPageOrEntity)
            }
            is Int -> {
                goto(openAtPageOrEntity)
            }
        }
        this.openAtPageOrEntity = null
    }

    internal fun onActivityCreated(activity: ReaderActivity, savedInstanceState: Bundle?) {

        readerActivity = activity
        // Weak references keep the activity from holding this bridge alive.
        activity.readerDelegate = WeakReference(this)
        activity.readerBonusDelegate = WeakReference(this)
    }

    internal fun onActivityPaused(activity: ReaderActivity) {

    }

    internal fun onActivityStopped(activity: ReaderActivity) {
    }

    internal fun onActivitySaveInstanceState(activity: ReaderActivity, outState: Bundle?) {
    }

    internal fun onActivityDestroyed(activity: ReaderActivity) {
    }

    internal fun onActivityStarted(activity: ReaderActivity) {
    }
}
