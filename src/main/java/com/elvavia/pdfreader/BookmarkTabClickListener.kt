/*
 * Click handler for the Bookmark tab. It activates its button, clears the All and Bonus buttons,
 * and switches the split view to BOOKMARK. Every click calls updateView, even on the active tab.
 */
package com.elvavia.pdfreader

import android.view.View
import android.widget.Button

internal class BookmarkTabClickListener(private val activity: SplitViewActivity,
                                        private val btnBookmark: Button,
                                        private val btnAll: Button,
                                        private val btnBonus: Button): View.OnClickListener {
    override fun onClick(v: View?) {
        btnBookmark.isActivated = true
        btnAll.isActivated = false
        btnBonus.isActivated = false

        activity.updateView(SplitViewType.BOOKMARK)
    }
}
