/*
 * Hosts a document reader that keeps a PDF fragment and an article fragment in one container and
 * sends menu actions and touches to the active one. onCreate checks that the reader delegate's
 * file is ready and then launches a loading activity. The overridden startActivityForResult
 * catches that request code to rebuild both fragments, wire their weak delegates to the lazily
 * built reader interface, pick the reading mode and create the menu helper. An app-wide lifecycle
 * listener injects providers and delegates into table-of-contents and split-view activities as
 * they are created, and onDestroy unregisters it and tears everything down.
 */
package com.elvavia.pdfreader

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.articlefragment.ArticleXmlFragment
import com.elvavia.pdfreader.delagate.ReaderBonusDelegate
import com.elvavia.pdfreader.delagate.ReaderDelegate
import com.elvavia.pdfreader.pdffragment.PDFFragment
import com.elvavia.pdfreader.pdffragment.PDFFragmentSplitViewDelegate
import com.elvavia.pdfreader.pdffragment.showSettingsMenu
import java.lang.ref.WeakReference

class ReaderActivity : AppCompatActivity() {

    /**
     * Chooses which fragment gets unhandled menu items; it is reset to PDF on each loading request
     * and becomes ARTICLE when the delegate's openReaderWithRxe returns true.
     */
    internal var readingMode : ModeType = ModeType.PDF
    /**
     * Only read in onPrepareOptionsPanel, where it sets the bonus item's visibility.
     */
    internal var displayBonus = false

    /**
     * The factory runs on the first read of readerInterface, with this activity as its argument;
     * later reads return the same instance.
     */
    private val readerInterfaceLazy = lazy(ReaderActivityDelegateFactory(this))
    internal val readerInterface by readerInterfaceLazy
    private val articleJsInterfaceLazy = lazy(ArticleJsFactory(this))
    internal val articleJsInterface by articleJsInterfaceLazy

    /**
     * Registered on the Application, so it sees every activity the app creates, not only this one;
     * it is nulled in onDestroy after unregistering.
     */
    private var activityLifecycleListener: ReaderActivityCycleLifeListener? = object : ReaderActivityCycleLifeListener() {
        override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
            if (activity is TocActivity) {
                // The !! needs the article fragment's XML data provider to be loaded before a
                // TocActivity is created, or it throws.
                activity.provider = WeakReference(fragarticle.dlyXmlDataProvider!!)
                activity.changePageDelegate = WeakReference(readerInterface)
            }
            if (activity is SplitViewActivity) {
                // Each new split view gets a fresh delegate around the current PDF fragment,
                // replacing the one kept in splitViewDelegate.
                val delegate = PDFFragmentSplitViewDelegate(fragpdf)
                splitViewDelegate = delegate
                activity.delegate = WeakReference(delegate)
            }
        }
    }

    // Holds the split view's delegate, which the split view only references weakly.
    private var splitViewDelegate: PDFFragmentSplitViewDelegate? = null

    /**
     * The same two instances are removed and re-added on each loading request, not re-created.
     */
    internal var fragpdf: PDFFragment = PDFFragment()
    internal var fragarticle: ArticleXmlFragment = ArticleXmlFragment()

    internal var menuId = R.menu.pdf_menu
    /**
     * Held weakly; when it is null or its target is gone, isReaderReady is false and the toolbar
     * title is null.
     */
    var readerDelegate: WeakReference<ReaderDelegate>? = null
    var readerBonusDelegate: WeakReference<ReaderBonusDelegate>? = null
    internal lateinit var readerMenuDelegateImpl : ReaderActivityMenuImpl

    internal var numberOfEntity: Int = -1
    /**
     * Re-created on each loading request and whenever onMenuOpened refuses to open, then cleared
     * and nulled on any item selection.
     */
    internal var handler: Handler? = Handler()
    var menuVisibilityListener: ActionBar.OnMenuVisibilityListener = MenuVisibilityListener(this)
    internal var lastInfosForLogger: InfosForLogger? = null
    /**
     * Example: a path ending in ".dly" depends on the DLY data provider being open; "doc.pdf" or a
     * null path gives true, because null == true is false.
     */
    private val isReaderReady: Boolean
        get() {
            val delegateRef = readerDelegate ?: run {
                Logger.log(Log.WARN, "Reader Delegate is null")
                return false
            }
            val fileUrl = delegateRef.get()?.fileUrl() ?: run {
                Logger.log(Log.WARN, "Reader file uri is null")
                return false
            }
            return if (fileUrl.path?.endsWith(".dly") == true) {
                readerInterface.dlyDataProvider.isOpen
            } else {
                true
            }
        }

    /**
     * commitNow runs each removal immediately, so addFragments, called right after in
     * startActivityForResult, starts from an empty container.
     */
    private fun removeFragments() {
        val pdf = fragpdf
        if (supportFragmentManager.fragments.contains(pdf)) {
            supportFragmentManager.beginTransaction().remove(pdf).commitNow()
        }
        val article = fragarticle
        if (supportFragmentManager.fragments.contains(article)) {
            supportFragmentManager.beginTransaction().remove(article).commitNow()
        }
    }

    private fun addFragments() {
        addFragment(fragpdf)
        addFragment(fragarticle)
    }

    /**
     * Each fragment is added hidden and off the back stack, and the fragment-list check turns a
     * second add of the same instance into a no-op.
     */
    internal fun addFragment(frag: Fragment) {
        if (supportFragmentManager.fragments.contains(frag)) {
            // Fragment is already added
            return
        }
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.container, frag).disallowAddToBackStack().hide(frag).commit()
    }

    internal fun closeActivity() {
        Logger.closeReader()
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_down)
        removeFragments()
        finish()
    }

    /**
     * Touches strictly inside the view tagged "remoteView" skip the menu gesture detector; all
     * other touches go to it first and are then dispatched as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        val remoteView = findViewById<RelativeLayout>(R.id.root).findViewWithTag<View>("remoteView")
        if (ev != null && remoteView != null && ev.x > remoteView.x &&
                ev.y > remoteView.y && ev.x < remoteView.x + remoteView.width &&
                ev.y < remoteView.y + remoteView.height) {
            return super.dispatchTouchEvent(ev)
        } else {
            readerMenuDelegateImpl.gestureDetectorCompat!!.onTouchEvent(ev!!)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Example: a DLY archive without v3 entities or with an empty toc.json but with tocPage 3
     * gives PAGE; tocPage 0 gives NONE; a non-DLY file always gives NONE.
     */
    internal val tocType: TocType
        get() {
            if (!readerInterface.isDlyArchive()) {
                return TocType.NONE
            }

            // The JSON table of contents is only used when the XML v3 content has entities
            val dataProviderV3 = fragarticle.dlyXmlDataProvider
                    ?.takeIf { it.hasXmlV3Content && it.allentities.size > 0 }
            if (dataProviderV3 != null) {
                val jsonToc = dataProviderV3.getSubFile("toc.json")
                if (jsonToc.size != 0) {
                    return TocType.JSON
                }
            }

            val dataProviderV2 = readerInterface.dlyDataProvider
            return when {
                dataProviderV2.tocPage > 0 -> TocType.PAGE
                else -> TocType.NONE
            }
        }

    /**
     * closeActivity already calls finish, and super.onBackPressed then runs its default handling.
     */
    override fun onBackPressed() {
        closeActivity()
        super.onBackPressed()
    }

    /**
     * Detaching and re-attaching makes the visible PDF fragment rebuild its view for the new
     * configuration; a hidden one is left as it is.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!fragpdf.isHidden) {
            val ft = supportFragmentManager.beginTransaction()
            ft.detach(fragpdf)
            ft.attach(fragpdf)
            ft.disallowAddToBackStack()
            ft.commit()
        }
    }

    /**
     * Registered before super.onCreate, so the listener also sees this activity's own creation,
     * which matches neither of its type checks.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        (applicationContext as Application).registerActivityLifecycleCallbacks(activityLifecycleListener)
        // Passing null means saved fragment state is never restored; the fragments are always set
        // up fresh through the loading request.
        super.onCreate(null)
        setContentView(R.layout.activity_reader)
        if (!isReaderReady) {
            finish()
            return
        }
        val intent = Intent(this, LoadingReaderActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The overridden startActivityForResult sees this request code and does the fragment and
        // menu setup at launch time, not when a result comes back.
        startActivityForResult(intent, 9999)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(menuId, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        cleanBonusClosure()
        supportActionBar?.run {
            removeOnMenuVisibilityListener(menuVisibilityListener)
        }
        (applicationContext as Application).unregisterActivityLifecycleCallbacks(activityLifecycleListener)
        lastInfosForLogger = null
        readerDelegate?.get()?.exitReader()
        // If onCreate finished early, Android skips onStart and onResume and goes straight here,
        // so the menu helper may never have been assigned.
        if (::readerMenuDelegateImpl.isInitialized) {
            readerMenuDelegateImpl.destroy()
        }

        // Destroy fragments manually
        fragpdf.onDetach()
        fragpdf.onDestroyView()
        fragpdf.onDestroy()
        fragarticle.onDetach()
        fragarticle.onDestroyView()
        fragarticle.onDestroy()

        clearClickSegmentControl()
        title = null
        setSupportActionBar(null)
        intent = null
        activityLifecycleListener = null
        super.onDestroy()
        Runtime.getRuntime().gc()
    }

    /**
     * While the menu helper reports the menu as closed, the system menu is closed at once and
     * refused.
     */
    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
        if (!readerMenuDelegateImpl.menuIsOpen) {
            menu.close()
            handler = Handler()
            return false
        }
        return super.onMenuOpened(featureId, menu)
    }

    /**
     * Any selection cancels pending handler work. Ids not matched below are forwarded to the
     * fragment picked by readingMode, and the super call still runs afterwards.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        handler?.removeCallbacksAndMessages(null)
        handler = null
        val id = item.itemId
        when (id) {
            android.R.id.home -> {
                closeActivity()
            }
            R.id.help -> {
                readerInterface.returnToRead()
                val intent = Intent(this, HelpActivity::class.java)
                startActivity(intent)
            }
            R.id.about -> aboutAlertDialog()
            R.id.bonus -> {
                openBonuses()
                invalidateOptionsMenu()
            }
            else -> if (readingMode == ModeType.PDF) {
                fragpdf.onOptionsItemSelected(item)
            } else {
                fragarticle.onOptionsItemSelected(item)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Each time the panel opens, the PDF settings menu and article font-size controls are hidden,
     * and returning true always lets it show.
     */
    override fun onPrepareOptionsPanel(view: View?, menu: Menu): Boolean {
        fragpdf.showSettingsMenu(false)
        fragarticle.hideFontSize()
        val bonus = menu.findItem(R.id.bonus)
        bonus.run {
            isVisible = (displayBonus)
        }
        return true
    }

    /**
     * Depends on readerMenuDelegateImpl, which is assigned only once onCreate has reached the
     * loading request.
     */
    override fun onResume() {
        super.onResume()
        readerMenuDelegateImpl.restoreStatusBarStyle()
        updateView()
    }

    /**
     * The toolbar is installed on every start, with the title taken from the delegate and the
     * built-in title hidden.
     */
    override fun onStart() {
        super.onStart()
        val toolbar = findViewById<Toolbar>(R.id.toolBar)
        val toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbar_title)

        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayShowTitleEnabled(false)
            setHomeAsUpIndicator(R.drawable.lecteur_arrow_down)
            setDisplayHomeAsUpEnabled(true)
            addOnMenuVisibilityListener(menuVisibilityListener)
        }
        toolbarTitle.text = readerDelegate?.get()?.documentTitle()
    }

    override fun onStop() {
        super.onStop()
        fragpdf.onStop()
        fragarticle.onStop()
    }

    /**
     * The order matters: fragments are cleared, their delegates are set before they are re-added,
     * and the mode is chosen before the menu helper and segment control read it.
     */
    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)
        if (requestCode == 9999) {
            removeFragments()
            fragpdf.delegate = WeakReference(readerInterface)
            fragarticle.delegate = WeakReference(readerInterface)
            fragarticle.jsDelegate = WeakReference(articleJsInterface)
            addFragments()
            readingMode  = ModeType.PDF
            if (readerDelegate?.get()?.openReaderWithRxe() == true) {
                readingMode = ModeType.ARTICLE
            }
            // A new menu helper is created for each loading request and starts with the menu
            // toggled off.
            readerMenuDelegateImpl = ReaderActivityMenuImpl(this)
            handler = Handler()
            readerMenuDelegateImpl.toggleMenu(false)
            setSegmentControl()
            openBonuses()
        }
    }
}
