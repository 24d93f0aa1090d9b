/*
 * Shows a document's articles as a horizontal pager with one snapped page at a time, plus a
 * horizontal sections list in a bottom bar, and keeps the host's current page number in step with
 * the article shown. onCreate gets a DlyXmlDataProvider from the delegate and wraps it in a web
 * view client. onStart installs the pager adapter, layout manager and snap helper once, and
 * rebuilds the sections list. currentPosition and entityIdToRestore are the shared state:
 * scrollToEntity, notifyChangedPage and onStart write them, and onResume and onHiddenChanged read
 * them to scroll back. Font size comes from preferences, stays within 12..20, and is pushed to the
 * client and the bound pages.
 */
package com.elvavia.pdfreader.articlefragment

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.pdfreader.Entity
import com.elvavia.pdfreader.ModeType
import com.elvavia.pdfreader.OnItemListener
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.ReaderActivity
import com.elvavia.pdfreader.RecyclerViewOnItemClickListener
import com.elvavia.pdfreader.delagate.JavascriptActionDelegate
import com.elvavia.pdfreader.delagate.ReaderActivityDelegate
import com.elvavia.pdfreader.provider.DlyXmlDataProvider
import java.lang.ref.WeakReference

/**
 * Implements OnItemListener so the sections list's touch listener can call onItemClick back
 * through a weak reference.
 */
class ArticleXmlFragment : Fragment(), OnItemListener {

    /**
     * Index into the provider's entities list; the default 0 makes onStart read the first article.
     */
    internal var currentPosition = 0
    private var itemClickListener: RecyclerViewOnItemClickListener? = null

    /**
     * Overwritten from preferences in onCreate; changeFontSize keeps it within 12..20.
     */
    private var fontSize = 15
    private var snapHelper: PagerSnapHelper? = null
    internal var dlyXmlDataProvider: DlyXmlDataProvider? = null
    internal var webViewClient: ArticleXmlFragmentWebViewClient? = null
    /**
     * Identifier of the article last shown; it is used to scroll back and also to suppress
     * repeated page notifications for the same article.
     */
    internal var entityIdToRestore: String? = null

    /**
     * Must be set before onCreate, because bindDataProvider reads it there.
     */
    internal var delegate: WeakReference<ReaderActivityDelegate>? = null
    var jsDelegate: WeakReference<JavascriptActionDelegate>? = null

    internal var pendingScroll: Boolean = true

    /**
     * Both are created on first use by factory objects that receive this fragment.
     */
    internal val linearLayoutManager: LinearLayoutManager by lazy(ArticleLayoutManagerFactory(this))
    internal val prefs: SharedPreferences by lazy(PreferencesProvider(this))

    // Bottom bar holding the horizontal sections list
    internal val bottomBarView: View by lazy(ArticleBarFactory(this))

    //region Public
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)
        // Must run before the client is built, since the client wraps the bound provider.
        bindDataProvider()
        fontSize = prefs.getInt("FONT_SIZE", 15)
        // Keeps an existing client instead of replacing it.
        if (webViewClient != null) {
            return
        }
        val archiveProvider = dlyXmlDataProvider
        if (archiveProvider != null) {
            // Without a provider no client is made, and setupPagerAdapter then installs a null
            // adapter.
            webViewClient =
                ArticleXmlFragmentWebViewClient(WeakReference(archiveProvider))
        }
    }

    override fun onStart() {
        super.onStart()
        val archiveProvider = dlyXmlDataProvider
        if (archiveProvider != null) {
            // An empty list is treated like a missing one; with currentPosition 0 the first
            // article is remembered.
            val entities = archiveProvider.entities.takeIf { it.isNotEmpty() }
            if (entities != null) {
                val entity = entities[currentPosition]
                entityIdToRestore = entity.identifier
                // The page is told in article mode only: in PDF mode the PDF's page decides.
                if ((activity as? ReaderActivity)?.readingMode == ModeType.ARTICLE) notifyDelegatePage(entity)
            }
        }
        val pagerView = activity?.findViewById<PagerRecyclerView>(R.id.recyclerView)
        if (pagerView != null) {
            // Both setup calls return early once an adapter or layout manager is set, so a
            // repeated onStart does not rebuild the pager.
            setupPagerAdapter(pagerView)
            setupPager(pagerView)
        }

        setupSectionsList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_article, container, false)
    }

    override fun onResume() {
        super.onResume()
        // A hidden fragment neither takes the bottom bar nor scrolls.
        if (isVisible) {
            delegate?.get()?.bottomBar(bottomBarView, ModeType.ARTICLE)
            // Resolves the remembered identifier back to an entity, for example the one saved in
            // onStart.
            val entity = entityToRestore()
            if (entity != null) {
                scrollToEntity(entity)
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (isVisible) {
            // Unlike onResume, showing the fragment again also rebuilds the sections list.
            setupSectionsList()
            delegate?.get()?.bottomBar(bottomBarView, ModeType.ARTICLE)
            val entity = entityToRestore()
            if (entity != null) {
                scrollToEntity(entity)
            }
        }
    }

    override fun onDestroy() {
        webViewClient = null
        super.onDestroy()
        this.jsDelegate = null
        // évite les leak de la RecyclerView, de l'adapter et de la liste des sections.
        val sectionsView = activity?.findViewById<RecyclerView>(R.id.sections)
        if (sectionsView != null) {
            sectionsView.layoutManager = null
            val adapter = sectionsView.adapter
            if (adapter is SectionsAdapter) {
                adapter.clear()
            }
            sectionsView.adapter = null
            sectionsView.removeAllViewsInLayout()
            if (itemClickListener != null) {
                sectionsView.removeOnItemTouchListener(itemClickListener!!)
            }
        }
        val recyclerView = activity?.findViewById<PagerRecyclerView>(R.id.recyclerView)
        if (recyclerView != null) {
            val adapter = recyclerView.adapter
            if (adapter is RxeAdapter) {
                adapter.clear()
            }
            recyclerView.adapter = null
            recyclerView.removeAllViewsInLayout()
        }
        itemClickListener?.release()
        itemClickListener = null
        delegate = null
        onDetach()
        // Released last, after both lists have dropped the adapters that reference the provider.
        dlyXmlDataProvider?.release()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.font_size) {
            showFontSizeMenu()
            // Returning false lets the usual menu handling continue after the font menu is shown.
            return false
        }
        return super.onOptionsItemSelected(item)
    }

    fun hasArticle(page: Int): Boolean {
        val archiveProvider = dlyXmlDataProvider ?: return false
        // indexEntity gives -1 when no article matches, so any index from 0 upward counts as an
        // article for that page.
        return archiveProvider.indexEntity(page) > -1
    }
    //endregion

    //region - Public -> OnItem
    override fun onItemClick(position: Int) {
        val sectionsList = activity?.findViewById<RecyclerView>(R.id.sections) ?:
        return
        // Taps are handled only while the sections list holds a SectionsAdapter.
        if (sectionsList.adapter !is SectionsAdapter) {
            return
        }
        delegate?.get()?.tapOnAction()
        val archiveProvider = dlyXmlDataProvider ?: return
        pendingScroll = true
        // The position indexes the provider's sections list, not its entities list.
        val entity = archiveProvider.sections[position]
        // scrollToEntity updates currentPosition first, which scrollSectionsToEntity then uses to
        // find the section to highlight.
        scrollToEntity(entity)
        // The jump is told here: the layout after it finds the remembered id unchanged.
        notifyDelegatePage(entity)
    }
    //endregion

    //region Internal
    internal fun syncPosition() {
        val entity = entityToRestore() ?: return
        val archiveProvider = dlyXmlDataProvider ?: return
        linearLayoutManager.findFirstVisibleItemPosition()
        val entities = archiveProvider.entities.takeIf { it.isNotEmpty() } ?: return
        // Notifies only when the article at the remembered article's index carries a different
        // identifier.
        val index = archiveProvider.indexEntity(entity)
        val entityToNotify = entities[index]
        if (entityToNotify.identifier == entityIdToRestore) {
            return
        }
        notifyDelegatePage(entityToNotify)
    }

    fun numberOfEntity(page: Int): Int {
        val archiveProvider = dlyXmlDataProvider ?: return 0
        val entities = archiveProvider.entities ?: return 0
        // Counts the articles whose page collection contains the page; two articles on page 3 give
        // 2.
        val pageEntities = entities.filter { entity ->
            entity.page.contains(page)
        }
        return pageEntities.size
    }

    fun setArticleForPageIndex(page: Int) {
        val archiveProvider = dlyXmlDataProvider ?: return
        // Does nothing when the provider has no article for that page.
        val entity = archiveProvider.entityAt(page) ?: return
        scrollToEntity(entity)
    }

    fun entityToRestore(): Entity? {
        val entityId = this.entityIdToRestore ?: return null
        val archiveProvider = dlyXmlDataProvider
        val entities = archiveProvider?.entities
        val pageEntities = entities?.filter { it.identifier == entityId }
        // Returns the first article with the remembered identifier, or null when no identifier is
        // set, there is no provider, or nothing matches.
        return pageEntities?.takeIf { it.isNotEmpty() }?.first()
    }
    //endregion

    //region Private
    private fun bindDataProvider() {
        val archiveProvider = delegate?.get()?.archiveProvider(ModeType.ARTICLE)
        // The first provider bound is kept; later calls leave it unchanged.
        if (archiveProvider == null || dlyXmlDataProvider != null) {
            return
        }
        dlyXmlDataProvider = archiveProvider as DlyXmlDataProvider
    }

    private fun setupPagerAdapter(recyclerView: PagerRecyclerView) {
        if (recyclerView.adapter != null) {
            return
        }
        val adapter = this.webViewClient?.let { webViewClient ->
            webViewClient.fontSize = fontSize
            val newAdapter = RxeAdapter(WeakReference(webViewClient))
            // The delegate is read once here; the adapter keeps whatever it got at creation.
            newAdapter.jsDelegate = jsDelegate?.get()
            newAdapter
        }
        recyclerView.adapter = adapter
    }

    internal fun notifyDelegatePage(entity: Entity) {
        // An article without pages triggers neither a sections scroll nor a page change.
        if (entity.page.isEmpty()) return
        scrollSectionsToEntity(entity)
        val delegate = this.delegate?.get()!!
        // The host is told the article's first listed page.
        val pageNumber = entity.page.first().toInt()
        delegate.currentPage(pageNumber)
    }

    private fun scrollSectionsToEntity(entity: Entity) {
        val archiveProvider = dlyXmlDataProvider ?: return
        // The index is derived from currentPosition, not from the entity argument, so callers
        // update currentPosition before calling.
        val index = archiveProvider.indexOfEntityForSections(currentPosition)
        if (index == -1) return
        val sectionsRecyclerView = activity
            ?.findViewById<RecyclerView>(R.id.sections)
        if (sectionsRecyclerView != null) {
            sectionsRecyclerView.scrollToPosition(index)
            val sectionsAdapter = sectionsRecyclerView.adapter
            if (sectionsAdapter is SectionsAdapter) {
                sectionsAdapter.selectedPosition = index
                // Full refresh so the old and new highlighted items both redraw.
                sectionsAdapter.notifyDataSetChanged()
            }
        }
    }

    internal fun scrollToEntity(entity: Entity) {
        // The identifier is saved even when there is no provider, so it can still be restored
        // later.
        entityIdToRestore = entity.identifier
        val archiveProvider = dlyXmlDataProvider ?: return
        currentPosition = archiveProvider.indexEntity(entity)
        val recyclerView = activity?.findViewById<PagerRecyclerView>(R.id.recyclerView)
        val destination = currentPosition
        // With one snapped page on screen, the last visible item is the page shown, so asking
        // again for that page does not scroll.
        if (destination == linearLayoutManager.findLastVisibleItemPosition()) {
            return
        }
        recyclerView?.scrollToPosition(destination)
    }

    private fun setupPager(recyclerView: PagerRecyclerView) {
        if (recyclerView.layoutManager != null) {
            return
        }
        // Keeps at most one recycled view of view type 0 in the pool.
        recyclerView.recycledViewPool.setMaxRecycledViews(0, 1)
        recyclerView.layoutManager = null
        recyclerView.layoutManager = linearLayoutManager
        // A snap helper refuses to attach while a fling listener is already set, so it is cleared
        // first.
        recyclerView.onFlingListener = null
        snapHelper = PagerSnapHelper()
        snapHelper?.attachToRecyclerView(recyclerView)
    }

    private fun updateFontSizeButtons() {
        val menu = activity?.findViewById<RelativeLayout>(R.id.menuFontSize)
        val minusButton = menu?.findViewById<Button>(R.id.a_minus)
        val plusButton = menu?.findViewById<Button>(R.id.a_plus)
        minusButton?.isEnabled = true
        plusButton?.isEnabled = true
        // The limits 12 and 20 match the range accepted by changeFontSize.
        if ((fontSize == 12) && (minusButton != null)) {
            minusButton.isEnabled = false
        }
        if ((fontSize == 20) && (plusButton != null)) {
            plusButton.isEnabled = false
        }
    }

    private fun showFontSizeMenu() {
        val menu = activity?.findViewById<RelativeLayout>(R.id.menuFontSize)
        menu?.visibility = View.VISIBLE
        menu?.setOnClickListener { hideFontSize() }
        val minusButton = menu?.findViewById<Button>(R.id.a_minus)
        minusButton?.setOnClickListener(null)
        // Each handler reads fontSize when clicked, so every step goes one point from the current
        // size.
        minusButton?.setOnClickListener { changeFontSize(fontSize - 1) }
        val plusButton = menu?.findViewById<Button>(R.id.a_plus)
        plusButton?.setOnClickListener(null)
        plusButton?.setOnClickListener { changeFontSize(fontSize + 1) }
    }

    private fun setupSectionsList() {
        // The click listener is built on the first call and kept for the later ones, including
        // each time the fragment is shown again.
        val activityWR = WeakReference(activity as Context)
        val articleFragmentWR = WeakReference<OnItemListener>(this)
        itemClickListener = itemClickListener ?: RecyclerViewOnItemClickListener(activityWR, articleFragmentWR)
        val sectionsList = bottomBarView.findViewById<RecyclerView>(R.id.sections) ?:
        return
        // The layout manager and adapter are new on each call; only the click listener is reused.
        sectionsList.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        val adapter = dlyXmlDataProvider?.let { dataProvider ->
            SectionsAdapter(WeakReference(dataProvider))
        }
        sectionsList.adapter = adapter
        sectionsList.setHasFixedSize(true)
        val listener = itemClickListener!!
        // Removing before adding keeps repeated calls from stacking the same listener.
        sectionsList.removeOnItemTouchListener(listener)
        sectionsList.addOnItemTouchListener(listener)
    }

    internal fun notifyChangedPage(position: Int) {
        // -1, meaning no position, is ignored.
        if (position <= -1) {
            return
        }
        val archiveProvider = dlyXmlDataProvider ?: return
        val entities = archiveProvider.entities.takeIf { it.isNotEmpty() } ?: return
        val entity = entities[position]
        // Skips articles without an identifier, and repeated calls while the same article stays in
        // view.
        if (entity.identifier == null || entity.identifier == entityIdToRestore) {
            return
        }
        currentPosition = position
        entityIdToRestore = entity.identifier

        notifyDelegatePage(entity)
    }

    private fun changeFontSize(size: Int) {
        delegate?.get()?.tapOnAction()
        // The tap is still reported for a size that is out of range; at 20, plus asks for 21 and
        // nothing changes.
        if (size !in 12..20) { return }
        fontSize = size
        savePrefs("FONT_SIZE", size)
        val recyclerView = activity?.findViewById<PagerRecyclerView>(R.id.recyclerView)
        if (recyclerView != null) {
            webViewClient?.let { client ->
                client.fontSize = fontSize
            }
            linearLayoutManager.findFirstVisibleItemPosition()
            recyclerView.adapter?.let { adapter ->
                adapter.notifyItemRangeChanged(0, adapter.itemCount, "fontSize")
            }
        }
        updateFontSizeButtons()
    }

    fun hideFontSize() {
        val fontSizeView = activity?.findViewById<RelativeLayout>(R.id.menuFontSize)
        // Clears the three listeners so the hidden menu no longer holds the lambdas that capture
        // this fragment.
        fontSizeView?.setOnClickListener(null)
        fontSizeView?.visibility = View.GONE
        fontSizeView?.findViewById<Button?>(R.id.a_minus)?.setOnClickListener(null)
        fontSizeView?.findViewById<Button?>(R.id.a_plus)?.setOnClickListener(null)
    }
    //endregion
}
