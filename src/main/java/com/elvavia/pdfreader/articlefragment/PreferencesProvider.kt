/*
 * Supplies the activity's private "READER" SharedPreferences on demand; calling it while the
 * fragment has no activity throws.
 */
package com.elvavia.pdfreader.articlefragment

import android.content.Context
import android.content.SharedPreferences

internal class PreferencesProvider(private val fragment: ArticleXmlFragment): () -> SharedPreferences {
    override fun invoke(): SharedPreferences {
        return fragment.activity!!.getSharedPreferences("READER", Context.MODE_PRIVATE)
    }
}
