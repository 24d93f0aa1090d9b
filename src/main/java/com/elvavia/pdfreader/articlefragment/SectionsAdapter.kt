/*
 * Lists the sections of a DlyXmlDataProvider held only through a weak reference. Each row shows
 * the section name in upper case, and the row at selectedPosition is bold. Once the provider is
 * cleared or collected, the list reports zero items.
 */
package com.elvavia.pdfreader.articlefragment

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.provider.DlyXmlDataProvider
import java.lang.ref.WeakReference
import java.util.Locale

class SectionsAdapter(dlyXmlDataProvider: WeakReference<DlyXmlDataProvider>) : RecyclerView.Adapter<SectionViewHolder>() {
    private val provider = dlyXmlDataProvider
    /**
     * -1 means no row is bold; after changing it, callers must notify the adapter so rows rebind.
     */
    var selectedPosition: Int = -1

    fun clear() {
        // After this call the adapter is permanently empty, because the reference cannot be set
        // again.
        provider.clear()
    }

    override fun getItemCount(): Int {
        return provider.get()?.sections?.size ?: 0
    }

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        provider.get()?.let {
            // A null section name leaves the text empty; the default locale governs case mapping,
            // e.g. Turkish dotted capitals.
            holder.textView.text = it.sections[position].section?.uppercase(Locale.getDefault())
            holder.textView.typeface = if (selectedPosition == position) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_section, parent, false)
        return SectionViewHolder(view)
    }
}
