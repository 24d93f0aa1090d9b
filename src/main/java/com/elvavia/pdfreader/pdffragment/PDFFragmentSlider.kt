/*
 * Treats a SeekBar's progress as a percentage of PDFFragment.lastPage() and rounds it to a page
 * index. For example, with lastPage() 9, a progress of 45 gives 4.05, which rounds to 4. While the
 * user drags, only the delegate's page label is updated. The page itself changes only when the
 * touch ends.
 */
package com.elvavia.pdfreader.pdffragment

import android.widget.SeekBar
import kotlin.math.round

class PDFFragmentSlider(val fragment: PDFFragment) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        updateLabel(this.fragment, progress, fromUser)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // do nothing
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        seekToProgress(this.fragment, seekBar)
    }

    private fun updateLabel(fragment: PDFFragment, progress: Int, fromUser: Boolean) {
        val numPage = ((progress.toFloat() / 100) * fragment.lastPage())
        val intPageIndex = round(numPage).toInt()
        // The index is computed even for changes made from code, but only user drags refresh the
        // label.
        if (!fromUser) return
        val pageIndex = fragment.pageIndexForReadingDirection(intPageIndex)
        fragment.delegate?.get()?.currentPageLabel(fragment.formatLabel(pageIndex))
    }

    private fun seekToProgress(fragment: PDFFragment, bar: SeekBar?) {
        bar?.let {
            val progress = (it.progress.toFloat() / 100) * fragment.lastPage()
            fragment.setPageIndex(round(progress).toInt(), true)
        }
    }
}
