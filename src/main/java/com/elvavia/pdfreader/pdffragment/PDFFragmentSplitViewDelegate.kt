/*
 * Feeds a split view with a PDFFragment's items in modes chosen by SplitViewType. In BOOKMARK mode
 * an item is a document bookmark sorted by page, in BONUS mode it is an entry of the delegate's
 * bonus list, and in every other mode it is the page index itself. Each request first turns the
 * list position into a page index in that way, then counts, navigates to, labels or binds a
 * thumbnail for that page. hasBonuses() refreshes fragment.bonuslist, so BONUS lookups see the
 * list from its last call. Dly archives supply stored thumbnails, and any other document renders
 * them asynchronously.
 */
package com.elvavia.pdfreader.pdffragment

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import com.elvavia.pdfreader.ModeType
import com.elvavia.pdfreader.SplitViewHolder
import com.elvavia.pdfreader.SplitViewType
import com.elvavia.pdfreader.SplitViewType.ALL
import com.elvavia.pdfreader.SplitViewType.BONUS
import com.elvavia.pdfreader.SplitViewType.BOOKMARK
import com.elvavia.pdfreader.delagate.SplitViewDelegate
import com.elvavia.pdfreader.provider.DlyPdfDataProvider
import com.elvavia.pdfreader.toBase0
import com.pspdfkit.bookmarks.Bookmark
import com.pspdfkit.document.PdfDocument
import io.reactivex.android.schedulers.AndroidSchedulers

class PDFFragmentSplitViewDelegate(val fragment: PDFFragment) : SplitViewDelegate {

    override fun collectionSize(type: SplitViewType): Int {
        return this.fragment.countItems(type)
    }

    override fun goTo(index: Int, type: SplitViewType) {
        this.fragment.setPageFor(index, type)
    }

    override fun getLabelAt(index: Int, type: SplitViewType): String {
        return fragment.labelFor(index, type)
    }

    override fun hasBonuses(): Boolean {
        fragment.delegate?.get()?.let {
            this.fragment.bonuslist = it.bonuses()
            return !this.fragment.bonuslist.isEmpty()
        }
        // Without a delegate, the stored bonus list is left as it was.
        return false
    }

    override fun getImageFor(viewHolder: SplitViewHolder, atIndex: Int, width: Int, type: SplitViewType) {
        fragment.bindHolder(viewHolder, atIndex, width, type)
    }

    override fun removeBookMarks(removes: ArrayList<Int>) {
        fragment.deleteBookmarks(removes)
    }

    private fun PDFFragment.countItems(type: SplitViewType): Int {
        return when (type) {
            BOOKMARK -> this.sortedBookmarks.size
            BONUS -> fragment.bonuslist.size
            else -> this.pspdffragment.pageCount
        }
    }

    private fun PDFFragment.setPageFor(index: Int, type: SplitViewType) {
        val pageIndex = when (type) {
            BOOKMARK -> sortedBookmarks[index].pageIndex
            BONUS -> bonusPageIndex(index)
            else -> index
        }
        // The when yields Int? because the bookmark branch is nullable, so a bookmark with no page
        // index throws here.
        this.setPageIndex(pageIndex!!, false)
    }

    private fun PDFFragment.labelFor(index: Int, type: SplitViewType): String {
        val pageIndex = when (type) {
            // Labels pass through pageIndexForReadingDirection, while navigation and thumbnails
            // use the unadjusted index.
            BOOKMARK -> pageIndexForReadingDirection(sortedBookmarks[index].pageIndex!!)
            BONUS -> pageIndexForReadingDirection(bonusPageIndex(index))
            else -> pageIndexForReadingDirection(index)
        }
        return this.formatLabelSimplePage(pageIndex)
    }

    private fun PDFFragment.bindHolder(holder: SplitViewHolder, index: Int, width: Int, type: SplitViewType) {
        // Resetting the icon first means a holder never keeps the icon from the page it showed
        // before; updateFavoriteIcon shows it again only in ALL mode for a bookmarked page.
        holder.favImg.visibility = View.INVISIBLE

        val pageIndex = when (type) {
            BOOKMARK -> this.sortedBookmarks[index].pageIndex
            BONUS -> this.bonusPageIndex(index)
            else -> index
        }
        // loadDlyThumbnail sets the bitmap only while this identifier still matches the page it
        // was asked for.
        holder.identifier = pageIndex.toString()

        // Both loaders are called, but each checks isDlyArchive() in opposite ways, so only one
        // does any work.
        this.loadDlyThumbnail(pageIndex!!, holder)
        this.pspdffragment.document?.let { doc ->
            this.renderThumbnail(doc, pageIndex, holder, width)
        }
        this.updateFavoriteIcon(pageIndex, holder, type)
    }


    private fun PDFFragment.updateFavoriteIcon(pageIndex: Int, holder: SplitViewHolder, type: SplitViewType) {
        this.sortedBookmarks.find { it.pageIndex == pageIndex }?.let {
            if (type == ALL) {
                holder.favImg.visibility = View.VISIBLE
            }
        }

    }

    private fun PDFFragment.loadDlyThumbnail(pageIndex: Int, holder: SplitViewHolder) {
        delegate?.get()?.let {
            if (it.isDlyArchive()) {
                val archiveProvider = it.archiveProvider(ModeType.PDF)
                var thumbnail: Bitmap? = null
                if (archiveProvider != null) {
                    // Without an archive provider, thumbnail stays null and the holder's image is
                    // cleared.
                    thumbnail = (archiveProvider as DlyPdfDataProvider).dlyData.get()!!.getThumbnail(pageIndex)
                }
                if (holder.identifier == pageIndex.toString()) {
                    holder.thumbnail.setImageBitmap(thumbnail)
                }
            }
        }
    }

    private fun PDFFragment.renderThumbnail(document: PdfDocument, pageIndex: Int, holder: SplitViewHolder, width: Int) {
        delegate?.get()?.let {
            if (!it.isDlyArchive()) {
                val pageSize = document.getPageSize(pageIndex)
                // The height keeps the page's aspect ratio at the requested width: a 600×800 page
                // at width 300 gives a ratio of 0.75 and a height of 400.
                val aspectRatio = pageSize.width / pageSize.height
                val height = (width.toFloat() / aspectRatio).toInt()
                val context = this@renderThumbnail.activity as Context
                document.renderPageToBitmapAsync(context, pageIndex, width, height)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(ThumbnailConsumer<Bitmap>(this, document, pageIndex, width, holder))
            }
        }
    }

    private val PDFFragment.sortedBookmarks: List<Bookmark>
        get() {
            return this.pspdffragment.document?.bookmarkProvider?.bookmarks?.sortedBy { it.pageIndex } ?: ArrayList()
        }

    private fun PDFFragment.deleteBookmarks(positions: ArrayList<Int>) {
        val sorted = this.sortedBookmarks
        var removes: Array<Bookmark> = emptyArray()
        // All positions are resolved against one snapshot of the sorted list before anything is
        // removed, so each position still names the bookmark shown at that row in BOOKMARK mode.
        for (position: Int in positions) {
            removes += sorted[position]
        }
        for (bookmark: Bookmark in removes) {
            this.alldocumentsbookmark.remove(bookmark)
            this.pspdffragment.document?.bookmarkProvider?.removeBookmark(bookmark)
        }
        this.saveBookMarks()
    }

    private fun PDFFragment.bonusPageIndex(index: Int): Int {
        // Each bonus entry must be a map whose "pdfPages" list holds at least one number; another
        // shape or an empty list throws. Only the first page of the list is used.
        val bonus = this.bonuslist[index] as Map<*, *>
        val pdfPages = bonus["pdfPages"] as ArrayList<*>
        // pdfPages et plus exactement le premier item de la liste est base 1
        // alors que l'on travaille en base 0
        return (pdfPages[0] as Number).toInt().toBase0()
    }
}
