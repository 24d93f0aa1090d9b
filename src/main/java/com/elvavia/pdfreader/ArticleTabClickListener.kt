/*
 * Switches the reader to the article tab by swapping which tab button is active and refreshing the
 * view. A click on the tab that is already active does nothing.
 */
package com.elvavia.pdfreader

import android.view.View
import android.widget.Button

internal class ArticleTabClickListener(private val activity: ReaderActivity,
                                   private val btnArticle: Button,
                                   private val btnPdf: Button): View.OnClickListener {
    override fun onClick(v: View?) {
        if (btnArticle.isActivated) {
            // do nothing
            return
        }

        btnArticle.isActivated = true
        btnPdf.isActivated = false

        // This is read before updateView, so updateBonus gets the value from before the switch. If
        // it is null, no bonus update is made.
        val infos = activity.lastInfosForLogger
        activity.updateView()
        infos?.also {
            activity.updateBonus(it)
        }
    }
}
