/*
 * Inflates the PDF bar layout for the fragment, returning null if the fragment has no context or
 * activity.
 */
package com.elvavia.pdfreader.pdffragment

import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.elvavia.pdfreader.R

/**
 * Functor to inflate the bar view
 */
internal class BarViewInflater(private val fragment : PDFFragment) : () -> View? {
    override fun invoke(): View? {
        val inflater = fragment.context?.let { LayoutInflater.from(it) }
        return fragment.activity?.let {
            val container = it.findViewById<RelativeLayout>(R.id.bar_container)
            // The container only supplies layout params; passing false leaves attaching the view
            // to the caller.
            inflater?.inflate(R.layout.pdf_bar, container, false)
        }
    }
}
