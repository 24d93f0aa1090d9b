/*
 * Every click first counts as a reader action and logs a summary, then branches on tocType.
 */
package com.elvavia.pdfreader

import android.content.Intent
import android.view.View
import com.elvavia.logger.Logger

/**
 * The toc button: a page table of contents is shown by going to its page, a JSON one in
 * TocActivity, which opens on the article being read.
 */
internal class TocClickListener(private val activity: ReaderActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.readerInterface.tapOnAction()
        Logger.summary()
        when (activity.tocType) {
            TocType.PAGE -> activity.fragpdf.setPageIndex(activity.readerInterface.dlyDataProvider.tocPage, false)
            TocType.JSON -> {
                val intent = Intent(activity, TocActivity::class.java)
                // The article fragment's entityIdToRestore, which GotoEntityTask sets, becomes the
                // "entity" extra.
                intent.putExtra("entity", activity.fragarticle.entityIdToRestore)
                activity.startActivity(intent)
            }
            // NONE leaves only the action and summary done above.
            TocType.NONE -> {}
        }
    }
}
