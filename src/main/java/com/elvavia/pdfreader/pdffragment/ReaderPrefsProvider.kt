/*
 * Supplies the fragment's private READER shared preferences each time it is invoked.
 */
package com.elvavia.pdfreader.pdffragment

import android.content.Context
import android.content.SharedPreferences

internal class ReaderPrefsProvider(private val fragment: PDFFragment) : () -> SharedPreferences {
    /**
     * Throws when the fragment has no context.
     */
    override fun invoke(): SharedPreferences =
            fragment.context!!.getSharedPreferences("READER", Context.MODE_PRIVATE)
}
