/*
 * Switches the reader to the PDF tab by swapping which tab button is active and refreshing the
 * view. A click on the tab that is already active is ignored.
 */
package com.elvavia.pdfreader

import android.view.View
import android.widget.Button

internal class PdfTabClickListener(private val activity: ReaderActivity,
                                   private val btnPdf: Button,
                                   private val btnArticle: Button): View.OnClickListener {
    override fun onClick(v: View?) {
        if (btnPdf.isActivated) {
            // do nothing
            return
        }

        btnPdf.isActivated = true
        btnArticle.isActivated = false

        // This is captured before updateView so the bonus refresh uses the value from before the
        // switch. If it is null, the refresh is skipped.
        val infos = activity.lastInfosForLogger
        activity.updateView()
        infos?.also {
            activity.updateBonus(it)
        }
    }
}
