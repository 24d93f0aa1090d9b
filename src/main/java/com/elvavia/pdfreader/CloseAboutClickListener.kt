/*
 * Dismisses its dialog on any click, which also fires any dismiss listener set on that dialog.
 */
package com.elvavia.pdfreader

import android.app.Dialog
import android.view.View

internal class CloseAboutClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
