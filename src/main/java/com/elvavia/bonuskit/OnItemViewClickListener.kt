/*
 * A single-method interface, so any adapter row can report a tap through it.
 */
package com.elvavia.bonuskit

/**
 * Receives the adapter position of a tapped row of the bonus list.
 */
interface OnItemViewClickListener {
    fun onItemViewClick(position: Int)
}
