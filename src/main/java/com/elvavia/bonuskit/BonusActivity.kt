/*
 * Full-screen activity that lists bonus entries supplied by a weakly held delegate and shows a
 * preview fragment for the chosen one. The delegate must be set before onCreate runs setup(),
 * because the adapter is built from delegate.data(); with no delegate the list gets no adapter. A
 * selected index comes from the intent's "indexStart" extra or from a tapped row, and goes through
 * setUpPreview(). That method marks the row with an "Active" payload and swaps the preview
 * fragment. Delayed work runs on a MainScope that onDestroy cancels.
 */
package com.elvavia.bonuskit

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.bonuskit.delegate.BonusActivityDelegate
import java.lang.ref.WeakReference
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BonusActivity : AppCompatActivity(), OnItemViewClickListener {

    /**
     * Every use goes through get(), so a collected delegate, or one cleared in onDestroy, makes
     * those steps do nothing.
     */
    internal var delegate: WeakReference<BonusActivityDelegate>? = null
    private var fragment: Fragment? = null
    private var onItemClickListener: RecyclerViewOnItemClickViewClickListener? = null
    /**
     * Set to true only when the close menu item ends the screen; the home arrow leaves it false.
     */
    var isClosed: Boolean = false
    private var closeIsEnable = true
    /**
     * Shown in the cover view each time a preview is built; null hides that view.
     */
    internal var cover: Bitmap? = null
    /** The bonus that the preview shows. */
    private var previewIndex = -1
    /** The delayed work of this screen, cancelled when it is destroyed. */
    private val scope = MainScope()


    override fun onCreate(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // finish() only schedules the close, so the rest of onCreate, including setup(), still
            // runs for a restored instance.
            finish()
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bonus)

        // Phones are locked to portrait through the isPhone resource; other devices keep free
        // rotation.
        if (resources.getBoolean(R.bool.isPhone)) {
            requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // The cutout mode and the fullscreen flag are set only from API 28 up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            window.attributes.layoutInDisplayCutoutMode =  WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        setup()

    }

    /**
     * Runs the list setup only when the delegate and its data exist. Any earlier touch listener is
     * removed and released before a new one is added, so repeated calls never stack listeners.
     */
    private fun setup() {
        val toolbar = findViewById<Toolbar?>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setHomeAsUpIndicator(R.drawable.ic_activity_arrow_down)
            setDisplayHomeAsUpEnabled(true)
        }

        val recyclerView = findViewById<RecyclerView?>(R.id.recyclerview)


        delegate?.get()?.data()?.let {
            recyclerView?.apply {
                layoutManager = LinearLayoutManager(this@BonusActivity, LinearLayoutManager.VERTICAL, false)
                adapter = BonusRecyclerAdapter(it)

                onItemClickListener?.let {
                    removeOnItemTouchListener(it)
                }

                onItemClickListener?.release()
                onItemClickListener = null
                onItemClickListener = RecyclerViewOnItemClickViewClickListener(
                    WeakReference(
                        this@BonusActivity
                    ), WeakReference(this@BonusActivity))


                // The non-null assertion holds because the field was assigned just above.
                addOnItemTouchListener(onItemClickListener!!)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out)
        intent?.extras?.let {
            // Missing extras fall back to index 0 and to a visible close item.
            setUpPreview(it.getInt("indexStart", 0))
            closeIsEnable = it.getBoolean("closeIsEnable", true)
        }
    }

    public override fun onResume() {
        super.onResume()

        intent?.extras?.let {
            // Without a default, getInt yields 0 when the key is absent.
            val index = it.getInt("indexStart")
            setUpPreview(index)

            findViewById<RecyclerView>(R.id.recyclerview)?.let { recycler ->
                recycler.adapter?.let { adapter ->
                    scope.launch {
                        recycler.scrollToPosition(index)
                        // The payload is sent 200 ms after the scroll, so it reaches a row that
                        // the scroll has laid out.
                        delay(200)
                        adapter.notifyItemRangeChanged(index, 1, "Active")
                    }
                }
            }
        }

        fragment?.onResume()
    }

    override fun onPause() {
        super.onPause()

        // The exit animation is applied only when the activity is actually finishing.
        if (isFinishing) {
            overridePendingTransition(R.anim.fade_in, R.anim.slide_out_down)
        }

    }

    override fun onDestroy() {
        super.onDestroy()

        findViewById<RecyclerView?>(R.id.recyclerview)?.let {
            onItemClickListener?.let {item ->
                it.removeOnItemTouchListener(item)
            }
            it.adapter = null
        }

        delegate?.clear()
        delegate = null
        onItemClickListener?.release()
        onItemClickListener = null
        fragment = null
        // Cancelling here drops any pending delayed scroll or fragment resume, so none of them
        // touches the destroyed screen.
        scope.cancel()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Regaining focus shows the bonus that continuous play moved to while the window had none;
        // the preview of the bonus already shown stays as it is.
        if (!hasFocus) return

        // For example, with previewIndex 3 and indexStart 5, the preview is rebuilt for 5 and the
        // list scrolls there; with indexStart 3 nothing happens.
        intent?.extras?.getInt("indexStart")?.takeIf { it != previewIndex }?.let {
            setUpPreview(it)
            findViewById<RecyclerView>(R.id.recyclerview)?.scrollToPosition(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.bonus_menu, menu)
        menu?.findItem(R.id.close)?.let {
            // Hides the close item when the extras set closeIsEnable to false.
            it.isVisible = closeIsEnable
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home){
            finish()
        } else if (item.itemId == R.id.close) {
            isClosed = true
            finish()
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * The preview is built at once and the delegate is told of the click. After 700 ms, onResume
     * is called on whatever fragment is current at that moment.
     */
    override fun onItemViewClick(position: Int) {
        setUpPreview(position)
        delegate?.get()?.clickAt(position)

        scope.launch {
            delay(700)
            fragment?.onResume()
        }
    }

    /**
     * The "Active" payload makes the adapter move its highlight to indexSelected. The rest needs a
     * live delegate: indexSelected must index delegate.data() and its "title" must be a String, or
     * the cast throws. Any earlier preview is removed before the new fragment is taken from
     * bonusPreview().
     */
    private fun setUpPreview(indexSelected: Int) {

        findViewById<RecyclerView>(R.id.recyclerview)?.let {
            it.adapter?.let {
                  it.notifyItemRangeChanged(indexSelected, 1, "Active")
            }
        }

        delegate?.get()?.let {
            removePreview()

            fragment = it.bonusPreview()
            previewIndex = indexSelected
            val tv = findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.toolbar_title)
            tv.text = it.data()[indexSelected]["title"] as String

            val cov = findViewById<ImageView>(R.id.cover)
            cov?.setImageBitmap(cover)
            // The cover view is hidden first and made visible again only when a bitmap exists.
            cov.visibility = View.GONE
            if (cover != null) {
                cov.visibility = View.VISIBLE
            }

            fragment?.let {
                val transaction= supportFragmentManager.beginTransaction()
                transaction.replace(R.id.preview_container, it)
                // commitNow attaches the fragment synchronously, so it is in place before onStart
                // is called on it.
                transaction.commitNow()
                it.onStart()
            }
        }
    }

    /**
     * Clears the cover image and queues removal of the current fragment, then drops the field so
     * later callers see no preview.
     */
    private fun removePreview(){
        findViewById<ImageView?>(R.id.cover)?.let {
            it.setImageBitmap(null)
        }

        fragment?.let {
            val transaction= supportFragmentManager.beginTransaction()
            transaction.remove(it)
            transaction.commit()
        }
        fragment = null
    }
}
