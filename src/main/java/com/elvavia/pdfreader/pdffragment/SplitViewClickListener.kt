/*
 * On a click, reports the tap to the fragment's delegate, then starts the split view activity in a
 * new task.
 */
package com.elvavia.pdfreader.pdffragment

import android.content.Intent
import android.view.View

import com.elvavia.pdfreader.SplitViewActivity

/**
 * Notifies the reader delegate and opens the [SplitViewActivity].
 */
internal class SplitViewClickListener(private val fragment: PDFFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        // Throws if the delegate reference or its target is null.
        fragment.delegate?.get()!!.tapOnAction()
        val intent = Intent(fragment.context, SplitViewActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        fragment.startActivity(intent)
    }
}
