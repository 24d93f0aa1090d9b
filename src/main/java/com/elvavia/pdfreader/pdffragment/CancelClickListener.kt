/*
 * Calls hide on the search view it was built with, whichever view was clicked.
 */
package com.elvavia.pdfreader.pdffragment

import android.view.View
import com.pspdfkit.ui.search.PdfSearchViewModular

/**
 * Closes the search view.
 */
internal class CancelClickListener(private val searchView: PdfSearchViewModular) : View.OnClickListener {
    override fun onClick(v: View?) {
        searchView.hide()
    }
}
