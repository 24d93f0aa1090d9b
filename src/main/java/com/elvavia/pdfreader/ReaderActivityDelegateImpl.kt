/*
 * Connects the reader activity to its fragments, data providers and logger, answering the
 * ReaderActivityDelegate callbacks against the activity's shared state. Page changes arrive
 * through currentPage(page). It moves the fragment for the other reading mode, refreshes the mode
 * buttons and article count, then passes a reading snapshot to Logger and the bonus display. The
 * three providers are created lazily on first access, through factories that receive this
 * delegate. Menu toggles pending on activity.handler are cancelled here before configuration
 * changes.
 */
package com.elvavia.pdfreader

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.delagate.HandleWith
import com.elvavia.pdfreader.delagate.ReaderActivityDelegate
import com.elvavia.pdfreader.provider.DLYDataProvider
import com.elvavia.pdfreader.provider.DlyPdfDataProvider
import com.elvavia.pdfreader.provider.DlyXmlDataProvider
import java.io.File

internal class ReaderActivityDelegateImpl(val activity: ReaderActivity) : ReaderActivityDelegate {

    internal var currentPage: Int = 0

    /**
     * Each provider is built on first read by its factory, which is given this delegate;
     * isDlyArchive, invertedReading and bonuses all trigger that construction.
     */
    internal val dlyDataProvider: DLYDataProvider by lazy(DlyDataProviderFactory(this))
    internal val xmlProvider: DlyXmlDataProvider by lazy(DlyXmlDataProviderFactory(this))
    internal val pdfProvider: DlyPdfDataProvider by lazy(DlyPdfDataProviderFactory(this))

    override fun isDlyArchive() = dlyDataProvider.isOpen

    override fun invertedReading() = dlyDataProvider.isRightToLeft

    /**
     * Falls back to a fixed file Uri when readerDelegate is null or its get() returns null, so
     * callers always receive a Uri.
     */
    override fun fileUri() = activity.readerDelegate?.get()?.fileUrl() ?: Uri.fromFile(File("/Data/filenotExiste.dly"))

    override fun bonuses(): ArrayList<Map<String, Any>> =
            xmlProvider.bonuses

    /**
     * With no reader delegate available, every URL is handled by the app.
     */
    override fun handleUrl(url: String): HandleWith =
            activity.readerDelegate?.get()?.handleUrl(url) ?: HandleWith.APP

    override fun bottomBar(view: View, mode: ModeType) {
        // Views sent for a mode other than the current reading mode are dropped, so they cannot
        // replace the bar of the visible mode.
        if (!activity.readingMode.equals(mode))
            return

        activity.findViewById<RelativeLayout>(R.id.bar_container).apply {
            removeAllViews()
            addView(view)
        }
    }

    override fun tapOnAction() {
        // Every pending callback is cancelled and the handler is cleared, so the next toggleMenu
        // call only creates a fresh Handler instead of posting a toggle.
        activity.handler?.apply {
            removeCallbacksAndMessages(null)
        }
        activity.handler = null
    }

    override fun changeConfiguration() {
        // Pending menu toggles are cancelled before the PDF fragment reconfigures.
        tapOnAction()
        activity.fragpdf.changeConfiguration()
    }

    override fun currentPage(page: Int) {
        currentPage = page
        // Only the fragment of the other mode is moved: in ARTICLE mode the PDF fragment goes to
        // page - 1 without animation, in PDF mode the article fragment goes to page + 1; e.g. page
        // 5 gives PDF index 4 or article index 6.
        when (activity.readingMode) {
            ModeType.ARTICLE -> {
                activity.fragpdf.setPageIndex(page.toBase0(), animated = false)
                updateArticleButtons(page)
            }
            ModeType.PDF -> {
                val articleIndex = page.toBase1()
                activity.fragarticle.setArticleForPageIndex(page.toBase1())
                updateArticleButtons(articleIndex)
            }
        }
        activity.numberOfEntity = activity.fragarticle.numberOfEntity(page.toBase1())
        if(activity.readingMode == ModeType.PDF){
            activity.setArticleSegmentTitle(activity.numberOfEntity)
        }
        // The third field is true when the menu is closed; Logger's result becomes
        // lastInfosForLogger and is passed back on the next page change.
        val infosForLogger = InfosForLogger(labelForLogger(), activity.readingMode, !activity.readerMenuDelegateImpl.menuIsOpen, activity.fragarticle.entityToRestore())
        activity.lastInfosForLogger = Logger.dispatchReadingInformationForDataLogger(infosForLogger, activity.lastInfosForLogger)
        activity.updateBonus(infosForLogger)
    }

    override fun gotoEntity(entityId: String) {
        // entityIdToRestore is set before entityToRestore() is read, and GotoEntityTask is posted
        // to the UI thread only when that lookup returns an entity.
        activity.fragarticle.entityIdToRestore = entityId
        activity.fragarticle.entityToRestore()?.let {entity ->
            activity.runOnUiThread(GotoEntityTask(entity, this, entityId))
        }
    }

    override fun returnToRead() {
        activity.readerMenuDelegateImpl.toggleMenu(false)
    }

    override fun currentPageLabel(label: String) {
        activity.findViewById<TextView>(R.id.textpage)?.text = label
    }

    override fun context(): Context = activity

    /**
     * Reading either provider here creates it if it does not exist yet.
     */
    override fun archiveProvider(mode: ModeType): Any? {
        return when (mode) {
            ModeType.ARTICLE -> xmlProvider
            ModeType.PDF -> pdfProvider
        }
    }

    // First number found in the page label, "0" when there is none
    internal fun labelForLogger(): String {
        val pageText = activity.findViewById<TextView>(R.id.textpage).text
        val regex = Regex("([0-9])+")
        // groups.first() is the whole match rather than the captured single digit, so a label such
        // as "12 / 40" gives "12".
        return regex.find(pageText)?.groups?.first()?.value ?: "0"
    }

    private fun updateArticleButtons(page: Int) {
        val btnPdf = activity.findViewById<Button>(R.id.btnPDF)
        val btnArticle = activity.findViewById<Button>(R.id.btnArticle)
        // Both mode buttons stay hidden unless the article fragment's XML provider reports
        // hasXmlV3Content as true; a null provider or null flag keeps them hidden.
        btnPdf.visibility = View.GONE
        btnArticle.visibility = View.GONE
        activity.fragarticle.dlyXmlDataProvider?.hasXmlV3Content.takeIf { it == true }?.let {
            btnPdf.visibility = View.VISIBLE
            btnArticle.visibility = View.VISIBLE
        }
        btnPdf.apply {
            isClickable = true
        }
        // The article button is enabled and clickable only when the fragment has an article at the
        // given index, which is page + 1 in PDF mode and the raw page in ARTICLE mode.
        activity.fragarticle.hasArticle(page).let { hasArticle ->
            btnArticle.apply {
                isEnabled = hasArticle
                isClickable = hasArticle
            }
        }
    }
}
