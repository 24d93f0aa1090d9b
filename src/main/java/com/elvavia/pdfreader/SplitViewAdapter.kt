package com.elvavia.pdfreader

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.pdfreader.delagate.SplitViewDelegate

/**
 * Counts, labels and thumbnails come from the delegate for the current type. Changing type needs
 * notifyDataSetChanged to take effect.
 */
class SplitViewAdapter(val delegate: SplitViewDelegate) : RecyclerView.Adapter<SplitViewHolder>() {
    /**
     * Thumbnail size requested from the delegate for every row, 250.
     */
    private val thumbnailSize = 250
    var type= SplitViewType.ALL

    //toDelete is the dataSource for bookmark objects marked with mask as deletion candidate
    var toDelete: ArrayList<Int> = ArrayList<Int>()

    override fun getItemCount(): Int {
        return delegate.collectionSize(type)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SplitViewHolder {
        //get the layout inflater of the view
        val layoutInflater = LayoutInflater.from(parent.getContext())

        //get the SplitViewHolder from its layout
        val splitViewItem = layoutInflater.inflate(R.layout.item_splitview, parent, false)
        return SplitViewHolder(splitViewItem)
    }

    override fun onBindViewHolder(holder: SplitViewHolder, position: Int) {
        //set the label of the collection view for the current type

        holder.label.text = delegate.getLabelAt(position, type)

        //async set the thumbnail for the current type
        delegate.getImageFor(holder, position, thumbnailSize, type)


        //restore mask state
        holder.isSelected = false
        // Holders are reused across positions, so the mask is reset before restoring the
        // selection.
        if (this.toDelete.contains(position)) {
            holder.isSelected = true
        }
    }

    /**
     * Frees the bitmap only for a BitmapDrawable not already recycled. It must not be shared with
     * another view.
     */
    private fun recycleThumbnail(holder:SplitViewHolder) {
        //recycling old bitmap if existing
        val oldTempImage: Drawable? = holder.thumbnail.getDrawable()
        if (oldTempImage != null) {
            val oldBitmap: Bitmap? = (oldTempImage as? BitmapDrawable)?.bitmap
            if (oldBitmap != null && !oldBitmap.isRecycled) {
                oldBitmap.recycle()
            }
        }
    }

    /**
     * The bitmap is read and freed before the drawable is cleared, so the view never draws a
     * recycled bitmap.
     */
    override fun onViewRecycled(holder:SplitViewHolder) {
        super.onViewRecycled(holder)

        //recycling corresponding bitmap
        recycleThumbnail(holder)
        //removing image
        holder.thumbnail.setImageDrawable(null)
    }

    //access to bookmark in delete state
    fun clearBookmarkToDelete() {
        this.toDelete.clear()
    }

    //for removeBookmark mode
    fun selectBookmarkToDelete(position:Int) {
        // Each tap toggles the position, so toDelete never holds duplicates. The row is rebound to
        // show the mask.
        if (this.toDelete.contains(position)) {
            this.toDelete.remove(position)
        } else {
            this.toDelete.add(position)
        }
        notifyItemChanged(position)
    }
}
