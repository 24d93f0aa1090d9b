/*
 * Finishes the ImageActivity it holds on any click, whichever view was clicked.
 */
package com.elvavia.pdfreader

import android.view.View

/**
 * Closes the image screen.
 */
internal class CloseButtonListener(private val activity: ImageActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.finish()
    }
}
