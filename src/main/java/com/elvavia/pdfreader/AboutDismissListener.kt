/*
 * Runs on any dismissal of the dialog it is set on, and calls returnToRead on the reader's
 * interface.
 */
package com.elvavia.pdfreader

import android.content.DialogInterface

/**
 * Closing the about dialog returns to reading.
 */
internal class AboutDismissListener(private val activity: ReaderActivity) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        activity.readerInterface.returnToRead()
    }
}
