/*
 * Click handler for the Bonus tab. It activates its button, deactivates Bookmark and All, and
 * switches the split view to BONUS. There is no check for an already active tab, so repeated
 * clicks refresh again.
 */
package com.elvavia.pdfreader

import android.view.View
import android.widget.Button

internal class BonusTabClickListener(private val activity: SplitViewActivity,
                                     private val btnBookmark: Button,
                                     private val btnAll: Button,
                                     private val btnBonus: Button): View.OnClickListener {
    override fun onClick(v: View?) {
        btnBookmark.isActivated = false
        btnAll.isActivated = false
        btnBonus.isActivated = true

        activity.updateView(SplitViewType.BONUS)
    }
}
