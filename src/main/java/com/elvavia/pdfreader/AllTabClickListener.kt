/*
 * Click handler for the All tab. It activates only its own button, deactivates the Bookmark and
 * Bonus buttons, and asks the split view to show every item.
 */
package com.elvavia.pdfreader

import android.view.View
import android.widget.Button

internal class AllTabClickListener(private val activity: SplitViewActivity,
                                   private val btnAll: Button,
                                   private val btnBookmark: Button,
                                   private val btnBonus: Button): View.OnClickListener {
    override fun onClick(v: View?) {
        btnAll.isActivated = true
        btnBookmark.isActivated = false
        btnBonus.isActivated = false

        activity.updateView(SplitViewType.ALL)
    }
}
