package com.elvavia.pdfreader.pdffragment

import android.graphics.Bitmap

import com.elvavia.pdfreader.SplitViewHolder
import com.pspdfkit.document.PdfDocument

import io.reactivex.functions.Consumer

/**
 * Shows a rendered thumbnail in the holder if the holder still displays the same index.
 */
internal class ThumbnailConsumer<in T : Bitmap>(
        private val fragment: PDFFragment,
        private val document: PdfDocument,
        private val index: Int,
        private val width: Int,
        private val holder: SplitViewHolder
) : Consumer<Bitmap> {
    override fun accept(t: Bitmap) {
        // The identifier is compared as text, so the holder must store the index as its decimal
        // string. Otherwise the bitmap is dropped.
        if (holder.identifier == index.toString()) {
            holder.thumbnail.setImageBitmap(t)
        }
    }
}
