/*
 * Holds the result lists that both parsers share: every parsed entity, the subset kept in
 * entities, the section heads taken from it, and the bonus maps.
 */
package com.elvavia.pdfreader.provider

import com.elvavia.pdfreader.Entity

open class XMLV3Parser {

    var allentities: MutableList<Entity> = ArrayList()
    var entities: MutableList<Entity> = ArrayList()
    var sections: MutableList<Entity> = ArrayList()
    var bonuses: ArrayList<Map<String, Any>> = ArrayList()

    fun release() {
        allentities.clear()
        entities.clear()
        sections.clear()
        bonuses.clear()
    }

    // Keeps each entity whose section differs from the one of the entity kept before it
    fun setSections() {
        // Starting from the empty string skips leading entities with no section; sections A, A, B,
        // A keep the entities at positions 0, 2 and 3.
        var section = ""
        this.sections = mutableListOf()
        this.sections.addAll(ArrayList<Entity>().run {
            entities.withIndex().forEach { indexedEntity ->
                if (indexedEntity.value.section != section) {
                    section = indexedEntity.value.section!!
                    add(indexedEntity.value)
                }
            }
            this
        })
    }
}
