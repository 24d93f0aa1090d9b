/*
 * Parses an XML index into Entity objects with a pull parser, one per entityMetadata element,
 * stored in the inherited allentities list. Start tags open a new entity and add page numbers and
 * zone surfaces to the last entity. End tags copy the latest text into that entity's fields and
 * record whether an item has type image. The flags carry state across events, so element order
 * matters. After the document ends, entities is rebuilt from the story, product and photoreport
 * types, and sections is derived from it.
 */
package com.elvavia.pdfreader.provider

import android.util.Log
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.Entity

import java.io.ByteArrayInputStream

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class IndexParser: XMLV3Parser() {

    private var inEntityMetadata = false
    private var afterItem = false
    private var inZone = false
    private var hasImageType = false
    private var inZones = false
    private var currentText = ""

    private fun handleStartTag(xpp: XmlPullParser) {
        if (xpp.name == "entityMetadata") {
            inEntityMetadata = true
            hasImageType = false
            inZones = false
            // Zone and item handling reads allentities.last(), so those elements must come after
            // an entityMetadata start, because last() throws on an empty list.
            allentities.add(Entity())
        }
        if (xpp.name == "zone") {
            inZone = true
            val currentEntity = allentities.last()
            val page = xpp.getAttributeValue(null, "page")
            if (page.isNotEmpty()) {
                if (!currentEntity.page.contains(page.toInt())) {
                    currentEntity.page.add(page.toInt())
                }
                // Each zone overwrites the page size, so the last zone of an entity wins; an empty
                // attribute gives 0.
                currentEntity.pageWidth = xpp.getAttributeValue(null, "pageWidth").toFloatOrZero()
                currentEntity.pageHeight = xpp.getAttributeValue(null, "pageHeight").toFloatOrZero()
                // A zone 10 wide and 20 high adds 200 to the entity's total surface.
                currentEntity.sumSurfaceEntity += (xpp.getAttributeValue(null, "width")
                    .toFloatOrZero() * xpp.getAttributeValue(null, "height").toFloatOrZero())
                // Surfaces count toward the first image only after an item's type has read image
                // and before a zones element closes.
                if (hasImageType && !inZones) {
                    val surface = xpp.getAttributeValue(null, "width")
                        .toFloatOrZero() * xpp.getAttributeValue(null, "height")
                        .toFloatOrZero()
                    currentEntity.sumSurfaceFirstImage += surface
                }
            }
        }
        if (xpp.name == "item") {
            afterItem = true
            inZone = false
        }
    }

    private fun handleEndTag(xpp: XmlPullParser) {
        if (xpp.name == "entityMetadata") {
            inEntityMetadata = false
        }
        // This branch sends every end tag inside entityMetadata, including zone and item, to
        // applyTagValue, which logs a warning for tags it does not know.
        if (inEntityMetadata) {
            applyTagValue(xpp.name)
        }
        if (xpp.name == "item") {
            val currentEntity = allentities.last()
            currentEntity.hasItemImage = hasImageType
            // True when a zone started after this item's start tag, since the item start resets
            // inZone.
            currentEntity.hasZonesForItemImage = inZone
            afterItem = false
        }
        if (xpp.name == "zones" && hasImageType) {
            inZones = true
        }
        // Only the first type ending with the text image after an item start sets the flag; it
        // stays set until the next entityMetadata.
        if (xpp.name == "type" && !hasImageType && afterItem) {
            if (currentText == "image") {
                hasImageType = true
            }
        }
    }

    fun parse(xmlData: ByteArray) {
        val factory = XmlPullParserFactory.newInstance()
        factory.run {
            isNamespaceAware = true
        }
        factory.newPullParser().apply {
            setInput(ByteArrayInputStream(xmlData), null)
            var eventType = eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> handleStartTag(this)
                    XmlPullParser.END_TAG -> handleEndTag(this)
                    // Each text event overwrites the stored text, so an element with no text of
                    // its own gets whatever text came before it.
                    XmlPullParser.TEXT -> currentText = text
                }
                eventType = next()
            }
        }
        // Replaces entities with a new filtered list; entities of any other type stay only in
        // allentities.
        entities =
            allentities.filter { listOf("story", "product", "photoreport").contains(it.type) }.toMutableList()
        setSections()
    }

    private fun applyTagValue(tagName: String) {
        val entity = allentities.last()
        when (tagName) {
            "identifier" -> { entity.identifier = currentText }
            "type" -> { entity.type = currentText }
            "title" -> { entity.title = currentText }
            "subSection" -> { entity.subSection = currentText }
            "creator" -> { entity.creator = currentText }
            "section" -> { entity.section = currentText }
            else -> { Logger.log(Log.WARN, "XML parsing error tag not supported: $tagName")
            }
        }
    }
}

/**
 * An empty string gives 0, and text that is not a number throws NumberFormatException.
 */
private fun String.toFloatOrZero(): Float {
    return if (this.isNotEmpty()) this.toFloat() else 0F
}
