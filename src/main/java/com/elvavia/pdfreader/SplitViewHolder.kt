/*
 * Holds the views of one grid item, found once by id when the holder is created. Setting
 * isSelected shows or hides the selection mask.
 */
package com.elvavia.pdfreader

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SplitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var label: TextView
    var thumbnail: ImageView
    var favImg: ImageView

    private val mask: RelativeLayout

    var identifier = ""

    // Set selection with mask visibility
    var isSelected: Boolean = false
        set(value) {
            if (value) {
                this.mask.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE, so the hidden mask still takes its space in the
                // layout.
                this.mask.visibility = View.INVISIBLE
            }
            field = value
        }

    init {
        label = itemView.findViewById(R.id.label)
        thumbnail = itemView.findViewById(R.id.thumbnail)
        favImg = itemView.findViewById(R.id.fav)
        mask = itemView.findViewById(R.id.mask)
    }
}
