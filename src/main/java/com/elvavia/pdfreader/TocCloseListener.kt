/*
 * Does the same as NavigateToEntityTask, but from a click instead of a posted task.
 */
package com.elvavia.pdfreader

import android.view.View

/**
 * Closes the table of contents; the entity picked in it, if any, is shown as it closes.
 */
internal class TocCloseListener(private val activity: TocActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
