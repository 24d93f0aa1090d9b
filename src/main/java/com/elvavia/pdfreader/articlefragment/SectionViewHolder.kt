/*
 * Holds the single TextView that shows one section title in the sections list.
 */
package com.elvavia.pdfreader.articlefragment

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.pdfreader.R

class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var textView: TextView = itemView.findViewById(R.id.text)
}
