/*
 * Holds the metadata of one reader entity and the summed areas of the entity and its first image.
 * surface() returns a page fraction, so 30000 on a 300 by 400 page gives 0.25.
 */
package com.elvavia.pdfreader

class Entity {
    var identifier: String? = null
    var title: String? = null
    var creator: String? = null
    var type: String? = null
    var section: String? = null
    var subSection: String? = null
    var hasZonesForItemImage = false
    var hasItemImage = false
    var page: MutableList<Int> = mutableListOf()

    var sumSurfaceEntity: Float = 0f
    var sumSurfaceFirstImage: Float = 0f
    var pageHeight: Float = 0f
    var pageWidth: Float = 0f

    /**
     * A zero pageWidth or pageHeight makes the float division yield Infinity or NaN.
     */
    fun surface(): Float = sumSurfaceEntity / (pageWidth * pageHeight)
    fun surfaceFirstImage(): Float = sumSurfaceFirstImage / (pageWidth * pageHeight)
}
