/*
 * Checks both table-of-contents parsers on inline byte arrays: TocParser on JSON with an entities
 * array and an optional bonus array, and IndexParser on XML entities with zones and image items.
 * Each test reads the resulting lists (entities, sections and bonuses) and the page lists and
 * surface fractions the parsers compute, so the expected values below are worked out from the
 * inputs.
 */
package com.elvavia.pdfreader

import android.app.Application
import com.elvavia.pdfreader.provider.IndexParser
import com.elvavia.pdfreader.provider.TocParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The articles, sections and bonuses of a document, from its toc.json or, without one, its
 * index.xml.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TocParsingTest {

    @Test
    fun fromTocJson() {
        val parser = TocParser()
        parser.parse("""{"entities": [
            {"id": "e1", "creator": "Ann", "section": "News", "title": "Alpha", "type": "story", "firstImageSurface": 0.25, "pdfPages": [2, 3]},
            {"id": "e2", "creator": "Bob", "section": "News", "title": "Beta", "type": "story", "firstImageSurface": 0, "pdfPages": ["4"]},
            {"id": "e3", "creator": "Cy", "section": "Sport", "title": "Gamma", "type": "product", "firstImageSurface": 0.5, "pdfPages": [5]}],
            "bonus": [{"id": "b1", "type": "audio", "pdfPages": [2]}]}""".toByteArray())

        // Every entity is kept whatever its type; sections keeps the first entity of each section,
        // so e2, the second in News, is left out.
        assertEquals(listOf("e1", "e2", "e3"), parser.entities.map { it.identifier })
        assertEquals(listOf("e1", "e3"), parser.sections.map { it.identifier })
        // Pages come as numbers or numeric strings; e2's "4" ends up as the Int 4.
        assertEquals(listOf(listOf(2, 3), listOf(4), listOf(5)), parser.entities.map { it.page })
        // surface() is e1's firstImageSurface as a Float; a delta of 0 demands the exact value.
        assertEquals(0.25f, parser.entities[0].surface(), 0f)
        assertEquals(listOf(2), parser.bonuses.single()["pdfPages"])
    }

    @Test
    fun tocJsonWithoutBonus() {
        val parser = TocParser()
        parser.parse("""{"entities": [{"id": "e1", "section": "News", "title": "Alpha", "type": "story", "firstImageSurface": 0, "pdfPages": [1]}]}""".toByteArray())

        assertEquals(listOf("e1"), parser.entities.map { it.identifier })
        // Without a bonus key the list is empty and the entities still parse.
        assertTrue(parser.bonuses.isEmpty())
    }

    @Test
    fun tocJsonEntityWithoutSurface() {
        val parser = TocParser()
        parser.parse("""{"entities": [{"id": "e1", "section": "News", "type": "story", "pdfPages": [1]}], "bonus": []}""".toByteArray())

        assertEquals(listOf("e1"), parser.entities.map { it.identifier })
        // Without firstImageSurface the surface is 0.
        assertEquals(0f, parser.entities[0].surface(), 0f)
    }

    @Test
    fun indexXmlZoneWithEmptyWidth() {
        val parser = IndexParser()
        parser.parse("""<index><entity>
            <entityMetadata><identifier>a1</identifier><type>story</type><section>News</section></entityMetadata>
            <zones><zone page="2" pageWidth="100" pageHeight="200" width="" height="40"/><zone page="3" pageWidth="100" pageHeight="200" width="10" height="10"/></zones>
            </entity></index>""".toByteArray())

        // The zone with an empty width still gives its page, 2, but adds no area; only the 10×10
        // zone counts: 100 over the page area 100×200 = 20000, so 0.005.
        assertEquals(listOf(2, 3), parser.entities.single().page)
        assertEquals(100f / 20000f, parser.entities.single().surface(), 1e-6f)
    }

    @Test
    fun fromIndexXml() {
        val parser = IndexParser()
        parser.parse("""<?xml version="1.0" encoding="utf-8"?>
            <index>
              <entity>
                <entityMetadata><identifier>a1</identifier><type>story</type><title>Alpha</title><section>News</section><creator>Ann</creator></entityMetadata>
                <zones>
                  <zone page="2" pageWidth="100" pageHeight="200" width="50" height="40"/>
                  <zone page="3" pageWidth="100" pageHeight="200" width="10" height="10"/>
                </zones>
                <item><type>image</type><zones><zone page="2" pageWidth="100" pageHeight="200" width="20" height="10"/></zones></item>
              </entity>
              <entity>
                <entityMetadata><identifier>ad</identifier><type>advert</type><section>Ads</section></entityMetadata>
                <zones><zone page="4" pageWidth="100" pageHeight="200" width="100" height="200"/></zones>
              </entity>
              <entity>
                <entityMetadata><identifier>a2</identifier><type>story</type><title>Beta</title><section>News</section></entityMetadata>
                <zones><zone page="3" pageWidth="100" pageHeight="200" width="100" height="100"/></zones>
              </entity>
              <entity>
                <entityMetadata><identifier>s1</identifier><type>photoreport</type><title>Sun</title><section>Sport</section></entityMetadata>
                <zones><zone page="5" pageWidth="100" pageHeight="200" width="100" height="200"/></zones>
              </entity>
            </index>""".toByteArray())

        // allentities keeps all four; entities drops ad, the one advert; and sections holds a1 for
        // News and s1 for Sport, since a2 is the second entity in News.
        assertEquals(4, parser.allentities.size)
        assertEquals(listOf("a1", "a2", "s1"), parser.entities.map { it.identifier })
        assertEquals(listOf("a1", "s1"), parser.sections.map { it.identifier })
        val alpha = parser.entities[0]
        assertEquals(listOf(2, 3), alpha.page)
        assertEquals("Alpha", alpha.title)
        // Surface adds the areas of the entity's zones and of its items' zones over one page's
        // area, though the zones lie on pages 2 and 3: 50×40 + 10×10 + 20×10 = 2300 over 20000.
        assertEquals(2300f / 20000f, alpha.surface(), 1e-6f)
        // The first image's surface is its item's zone alone: 20×10 = 200 over 20000.
        assertEquals(200f / 20000f, alpha.surfaceFirstImage(), 1e-6f)
        assertTrue(alpha.hasItemImage && alpha.hasZonesForItemImage)
    }
}
