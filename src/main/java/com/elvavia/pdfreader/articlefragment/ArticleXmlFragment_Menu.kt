/*
 * Menu helpers: one reports whether the font size menu is shown (false when the activity or view
 * is absent), the other stores an int preference, written asynchronously by apply.
 */
package com.elvavia.pdfreader.articlefragment

import android.view.View
import android.widget.RelativeLayout

import com.elvavia.pdfreader.R

fun ArticleXmlFragment.fontSizeMenuIsvisible(): Boolean {
    return activity?.findViewById<RelativeLayout>(R.id.menuFontSize)?.let {
        it.visibility == View.VISIBLE
    } ?: false
}

fun ArticleXmlFragment.savePrefs(key: String, value: Int) {
    val editor = prefs.edit()
    editor.putInt(key, value)
    editor.apply()
}
