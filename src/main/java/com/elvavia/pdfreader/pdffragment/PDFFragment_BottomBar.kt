/*
 * Wires the PDF fragment's bottom bar. The seek bar gets a PDFFragmentSlider bound to this
 * fragment, and the split-view button gets a SplitViewClickListener. The delegate then receives
 * bottomBar in PDF mode.
 */
package com.elvavia.pdfreader.pdffragment

import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatImageButton
import com.elvavia.pdfreader.ModeType
import com.elvavia.pdfreader.R

fun PDFFragment.setBottomBarListener(view: View) {
    // Travail sur la barre d'info en bas de page
    val bar = view.findViewById<SeekBar>(R.id.seekBar)
    val sliderListener = PDFFragmentSlider(this)
    // Safe calls skip the wiring when the layout has no seek bar or no split-view button.
    bar?.setOnSeekBarChangeListener(sliderListener)

    // Interception du clic sur l'icône splitview
    val splitview = view.findViewById<AppCompatImageButton>(R.id.splitview)
    splitview?.setOnClickListener(null)
    splitview?.setOnClickListener(SplitViewClickListener(this))
    // bottomBar must be set before this runs, or this throws.
    delegate?.get()?.bottomBar(this.bottomBar!!, ModeType.PDF)
}
