/*
 * A single-method callback that carries only the tapped position.
 */
package com.elvavia.pdfreader

/**
 * Told which item of a list was tapped, by its adapter position.
 */
interface OnItemListener {
    fun onItemClick(position: Int)
}
