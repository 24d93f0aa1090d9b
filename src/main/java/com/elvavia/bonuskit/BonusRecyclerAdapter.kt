/*
 * Binds bonus maps to list rows showing title, first page and category, and keeps one row
 * selected. Selection changes only through an "Active" payload. The payload bind deselects the
 * previous holder and records the new position and holder. The full bind then shows the indicator
 * and starts the animation for that position.
 */
package com.elvavia.bonuskit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class BonusRecyclerAdapter(private val data: List<Map<String, Any>>) : RecyclerView.Adapter<BonusViewHolder>() {

    /**
     * Stays NO_POSITION until the first "Active" payload arrives.
     */
    private var selectedPositionHolder = RecyclerView.NO_POSITION
    private var selectedHolder: BonusViewHolder? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BonusViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bonus, parent, false)
        return BonusViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.count()
    }

    override fun onBindViewHolder(holder: BonusViewHolder, position: Int) {
        holder.title?.text = data[position]["title"].toString()

        (data[position]["pdfPages"] as MutableList<Int>).also {
            holder.page?.text = "p. ${it.first()}"
        }

        val category = data[position]["category"]
        holder.category?.visibility = View.VISIBLE
        if (category == null) {
            // INVISIBLE keeps the row's layout space when there is no category.
            holder.category?.visibility = View.INVISIBLE
        } else {
            holder.category?.text = category.toString()
        }

        if (position == selectedPositionHolder) {
            holder.active?.visibility = View.VISIBLE
            holder.startAnimation()
        } else {
            holder.active?.visibility = View.GONE
        }
    }


    override fun onBindViewHolder(holder: BonusViewHolder, position: Int, payloads: MutableList<Any?>) {
        //reset
        holder.active?.visibility = View.GONE

        // Example: row 2 is selected and "Active" arrives for row 5. Row 2's holder is deselected,
        // its animation stops and its indicator is hidden. Position 5 is then recorded.
        if ((!payloads.isNullOrEmpty()) && (payloads[0] == "Active")) {
            selectedHolder?.isSelected = false
            selectedHolder?.stopAnimation()
            selectedHolder?.active?.visibility = View.GONE

            selectedPositionHolder = position
            selectedHolder = holder
            holder.isSelected = true
        }

        // The base implementation calls the two-argument onBindViewHolder, which shows the
        // indicator on the newly recorded position.
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun onViewRecycled(holder: BonusViewHolder) {

        //always reset
        holder.isSelected = false

        // A recycled holder is marked selected again when its previous position is the selected
        // one.
        if (selectedPositionHolder != RecyclerView.NO_POSITION && holder.oldPosition == selectedPositionHolder) {
            holder.isSelected = true
        }
        super.onViewRecycled(holder)
    }

}
