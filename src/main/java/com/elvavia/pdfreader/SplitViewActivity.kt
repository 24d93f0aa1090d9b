/*
 * Shows the items that a SplitViewDelegate supplies in a grid, under All, Bookmark and optional
 * Bonus tabs. A tap reaches onItemClick through RecyclerViewOnItemClickListener. In edit mode it
 * marks or unmarks a bookmark in the SplitViewAdapter; otherwise it asks the delegate to go to
 * that position for the active tab and closes the screen. editMode and showBookmarksMenu decide
 * which menu onCreateOptionsMenu inflates, and each change to them is followed by
 * invalidateOptionsMenu. The delegate must be assigned before onCreate for the bonus tab to show,
 * and before onStart for the adapter and touch listener to be set up.
 */
package com.elvavia.pdfreader

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.pdfreader.delagate.SplitViewDelegate
import java.lang.ref.WeakReference

class SplitViewActivity : AppCompatActivity(), OnItemListener {
    /**
     * True from the Edit menu action until Delete is chosen or updateView switches tabs. While it
     * is true, taps mark bookmarks instead of navigating.
     */
    private var editMode = false
    private var showBookmarksMenu = false
    /**
     * Replaced on each onStart and released in onDestroy; it holds this activity only weakly.
     */
    private var itemClickListener: RecyclerViewOnItemClickListener? = null
    /**
     * While this is null, setRecyclerView does nothing. It is held weakly, so get() can return
     * null.
     */
    var delegate: WeakReference<SplitViewDelegate>? = null

    private fun toggleBookmarkDeletion(position: Int) {
        //getting ref to collectionView
        val recyclerView = findViewById<RecyclerView?>(
            R.id.recyclerView
        ) ?: return

        //getting adapter
        val adapter = recyclerView.getAdapter() as SplitViewAdapter

        // Tapping the same position twice removes its mark again, and the adapter redraws only
        // that row.
        adapter.selectBookmarkToDelete(position)
    }

    private fun setupSegmentButtons() {
        val allTabButton = findViewById<Button>(R.id.btnAll)
        val bookmarkTabButton = findViewById<Button>(R.id.btnBookmark)
        val bonusTabButton = findViewById<Button>(R.id.btnBonus)

        // Bonus tab is initially hidden
        bonusTabButton.visibility = View.GONE

        // Set default active tab
        allTabButton.isActivated = true

        // Segmented Tab Switching
        allTabButton.setOnClickListener(AllTabClickListener(this, allTabButton, bookmarkTabButton, bonusTabButton))
        // With the bonus tab hidden, the bookmark button is the last segment. The lines below
        // switch it to the middle style when the delegate has bonuses.
        bookmarkTabButton.setBackgroundResource(R.drawable.right_segment_control)
        bookmarkTabButton.setOnClickListener(BookmarkTabClickListener(this, bookmarkTabButton, allTabButton, bonusTabButton))
        bonusTabButton.setOnClickListener(BonusTabClickListener(this, bookmarkTabButton, allTabButton, bonusTabButton))

        // Handle bonus visibility from delegate
        delegate?.get()?.takeIf { it.hasBonuses() }?.let {
            bonusTabButton.visibility = View.VISIBLE
            bookmarkTabButton.setBackgroundResource(R.drawable.center_segment_control)
        }

    }

    private fun configureWindowFlags() {
        // Light status bar
        val decorView = window.decorView
        // Assigning this replaces all other system UI flags with this single one.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val recyclerView = findViewById<RecyclerView?>(R.id.recyclerView)
        if (recyclerView != null) {
            // Read again because the resource value can differ per configuration; it is used as
            // the grid's span count.
            val numberOfRows = resources.getInteger(R.integer.number_of_row)
            recyclerView.setLayoutManager(GridLayoutManager(this, numberOfRows))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_split_view)
        setSupportActionBar(findViewById<View?>(R.id.toolBar) as Toolbar)
        val actionBar = this.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setHomeAsUpIndicator(R.drawable.lecteur_arrow_down)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        // Runs after setContentView because it looks the buttons up by id. It also reads the
        // delegate, so a delegate assigned later leaves the bonus tab hidden.
        setupSegmentButtons()
        configureWindowFlags()
    }

    /**
     * No items are added unless the bookmark tab is shown. Edit mode swaps the normal menu for the
     * one with the delete action.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (showBookmarksMenu) {
            val menuInflater = menuInflater
            if (editMode) {
                menuInflater.inflate(R.menu.splitview_delete_menu, menu)
            } else {
                // Inflate the menu; this adds items to the action bar if it is present.
                menuInflater.inflate(R.menu.splitview_menu, menu)
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Unbound delegate
        delegate = null

        // Unbound collection view outlet
        val collectionView = findViewById<RecyclerView?>(R.id.recyclerView)
        if (collectionView != null) {
            collectionView.setLayoutManager(null)
            collectionView.setAdapter(null)
            if (itemClickListener != null) {
                collectionView.removeOnItemTouchListener(itemClickListener!!)
            }
        }

        // Unbound gesture recognizer
        if (itemClickListener != null) {
            itemClickListener!!.release()
        }
        itemClickListener = null

        // Unbound buttons
        val allButton = findViewById<Button?>(R.id.btnAll)
        val bookmarksButton = findViewById<Button?>(R.id.btnBookmark)
        if (allButton != null) {
            allButton.setOnClickListener(null)
            allButton.setBackground(null)
        }
        if (bookmarksButton != null) {
            bookmarksButton.setOnClickListener(null)
            bookmarksButton.setBackground(null)
        }

        super.onDestroy()
    }

    /**
     * Each activated tab gets one goTo call with its own SplitViewType. The screen closes even
     * when no tab is activated or the delegate is gone.
     */
    override fun onItemClick(position: Int) {
        if (this.editMode) {
            toggleBookmarkDeletion(position)
        } else {
            // Close splitView
            val allButton = findViewById<Button?>(R.id.btnAll)
            val bookmarksButton = findViewById<Button?>(R.id.btnBookmark)
            val bonusButton = findViewById<Button?>(R.id.btnBonus)
            if (allButton != null && allButton.isActivated) {
                delegate?.get()?.goTo(position, SplitViewType.ALL)
            }
            if (bookmarksButton != null && bookmarksButton.isActivated) {
                delegate?.get()?.goTo(position, SplitViewType.BOOKMARK)
            }
            if (bonusButton != null && bonusButton.isActivated) {
                delegate?.get()?.goTo(position, SplitViewType.BONUS)
            }


            this.finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var res = true

        // Home closes the screen, Edit enters edit mode, and Delete removes the marked bookmarks
        // and leaves edit mode. Edit and Delete return true themselves instead of passing the item
        // on.
        when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                res = super.onOptionsItemSelected(item)
            }

            R.id.edit -> {
                this.editMode = true
                invalidateOptionsMenu()
            }

            R.id.delete -> {
                editMode = false
                deleteSelectedBookmarks()
                invalidateOptionsMenu()
            }

            else -> res = super.onOptionsItemSelected(item)
        }

        return res
    }

    override fun onPause() {
        super.onPause()

        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_down)
    }

    override fun onResume() {
        super.onResume()

        overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out)
    }

    override fun onStart() {
        super.onStart()

        // Created before setRecyclerView so it can be attached to the list there; the one of an
        // earlier start is taken off the list first.
        itemClickListener?.let { findViewById<RecyclerView?>(R.id.recyclerView)?.removeOnItemTouchListener(it) }
        itemClickListener = RecyclerViewOnItemClickListener(
            WeakReference<Context>(this),
            WeakReference<OnItemListener>(this)
        )
        setRecyclerView()
    }

    /**
     * Works only once delegate is set. It installs the grid, a fresh adapter when the delegate is
     * still alive, and the touch listener. It then enables the bookmark tab only if the delegate
     * reports at least one bookmark; for example, a count of 0 disables it.
     */
    fun setRecyclerView() {
        val collectionView = findViewById<RecyclerView?>(R.id.recyclerView)
        if (delegate != null) {
            if (collectionView != null) {
                // Get number of rows
                val numberOfRows = resources.getInteger(R.integer.number_of_row)

                // Create layout
                collectionView.setLayoutManager(
                    GridLayoutManager(
                        this, numberOfRows
                    )
                )

                // The adapter is set only while the delegate is alive. Later code casts the
                // adapter to SplitViewAdapter and assumes it exists. A new one keeps the shown tab.
                if (delegate!!.get() != null) {
                    // On the first start there is no adapter yet, so the safe cast gives null and
                    // the grid opens on ALL. After a restart on the bookmark tab, it stays on
                    // BOOKMARK.
                    val shownType = (collectionView.adapter as? SplitViewAdapter)?.type ?: SplitViewType.ALL
                    collectionView.setAdapter(SplitViewAdapter(delegate!!.get()!!).also { it.type = shownType })
                }
                if (itemClickListener != null) {
                    // Added on each call; onStart takes the previous listener off before calling
                    // this.
                    collectionView.addOnItemTouchListener(this.itemClickListener!!)
                }
                collectionView.setHasFixedSize(true)
            }

            // Enable or disable bookmark tab according to bookmark's count
            val bookmarksButton = findViewById<Button>(R.id.btnBookmark)
            bookmarksButton.isEnabled =
                delegate!!.get()!!.collectionSize(SplitViewType.BOOKMARK) > 0
        }
    }

    /**
     * Hands the delegate the adapter's own toDelete list and then empties it, so the delegate must
     * use the positions during the call.
     */
    private fun deleteSelectedBookmarks() {
        //getting collectionView
        val recyclerView = this.findViewById<RecyclerView?>(
            R.id.recyclerView
        )
        if (recyclerView != null) {
            //getting adapter
            val adapter = recyclerView.getAdapter() as SplitViewAdapter

            //getting bookmarks marked for deletion
            val positions = adapter.toDelete

            //calling delete bookmarks in delegate
            if (delegate != null) {
                delegate!!.get()?.removeBookMarks(positions)
            }

            adapter.clearBookmarkToDelete()
            // A full refresh, since removing bookmarks can shift every later position.
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Switches the grid to another tab. The bookmark menu shows only for BOOKMARK, edit mode ends,
     * deletion marks are dropped, and the bookmark tab's enabled state is worked out again.
     */
    internal fun updateView(splitViewType: SplitViewType) {
        this.showBookmarksMenu = splitViewType === SplitViewType.BOOKMARK

        invalidateOptionsMenu()

        this.editMode = false

        //getting ref to collectionView
        val recyclerView = this.findViewById<RecyclerView?>(
            R.id.recyclerView
        )

        //reloading data

        if (recyclerView != null) {
            //setting SplitViewAdapter
            val adapter = recyclerView.getAdapter() as SplitViewAdapter
            // Changing type changes what getItemCount and onBindViewHolder ask the delegate for,
            // so the reload below shows the new tab's items.
            adapter.type = splitViewType

            //clear toDelete list
            adapter.clearBookmarkToDelete()
            adapter.notifyDataSetChanged()
        }

        val bookmarksButton = findViewById<Button>(R.id.btnBookmark)
        bookmarksButton.isEnabled = delegate?.get()!!.collectionSize(SplitViewType.BOOKMARK) > 0
    }
}
