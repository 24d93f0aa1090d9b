/*
 * Builds the reader's article bar when invoked: it inflates the article_bar layout from the
 * fragment's context, with the activity's bar container as parent but without attaching the view.
 */
package com.elvavia.pdfreader.articlefragment

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

internal class ArticleBarFactory(private val fragment: ArticleXmlFragment): () -> View {
    override fun invoke(): View {
        val inflater = LayoutInflater.from(fragment.context)
        val activity = fragment.context as Activity
        // The container lookup may return null; with attachToRoot false, the caller is responsible
        // for adding the inflated view anywhere.
        val barContainer = activity.findViewById(com.elvavia.pdfreader.R.id.bar_container) as RelativeLayout?
        return inflater.inflate(com.elvavia.pdfreader.R.layout.article_bar, barContainer, false)
    }

}
