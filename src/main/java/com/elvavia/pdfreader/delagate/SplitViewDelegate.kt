/*
 * Feeds the split view with its item count, labels and images per SplitViewType, handles
 * navigation to an index, and removes bookmarks by index.
 */
package com.elvavia.pdfreader.delagate

import com.elvavia.pdfreader.SplitViewHolder
import com.elvavia.pdfreader.SplitViewType

interface SplitViewDelegate {
    fun collectionSize(type: SplitViewType): Int
    fun goTo(index: Int, type: SplitViewType)
    /**
     * Indexes are expected to fall within 0 until collectionSize for the same type.
     */
    fun getLabelAt(index: Int, type: SplitViewType): String
    /**
     * Returns nothing; width defaults to 0.
     */
    fun getImageFor(viewHolder: SplitViewHolder, atIndex: Int, width: Int = 0, type: SplitViewType): Unit
    fun hasBonuses(): Boolean
    fun removeBookMarks(removes: ArrayList<Int>)
}
