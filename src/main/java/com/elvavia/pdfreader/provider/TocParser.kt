/*
 * Parses a JSON table of contents with org.json. The entities array is turned into maps, then into
 * Entity objects added to allentities. All of allentities is then copied into entities before
 * sections are derived, and the bonus array is kept as raw maps. The extension helpers turn
 * pdfPages arrays into Int lists, so the cast in setEntities holds.
 */
package com.elvavia.pdfreader.provider

import android.util.Log
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.Entity

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TocParser: XMLV3Parser() {

    fun parse(jsonData: ByteArray) {
        val json = String(jsonData, Charsets.UTF_8)
        try {
            val jsonObject = JSONObject(json)
            var jsonArray = jsonObject.getJSONArray("entities")
            setEntities(jsonArray.toArraylist())
            entities.addAll(allentities)
            setSections()
            jsonArray = jsonObject.getJSONArray("bonus")
            bonuses = jsonArray.toArraylist()
        } catch (e: JSONException) {
            Logger.log(Log.ERROR, e.localizedMessage!!)
        }
    }

    fun setEntities(entities: ArrayList<Map<String, Any>>) {
        for (entity in entities) {
            allentities.add(Entity().apply {
                // A missing key yields the string "null" for the texts, and 0 for the surface.
                identifier = entity["id"].toString()
                creator = entity["creator"].toString()
                section = entity["section"].toString()
                title = entity["title"].toString()
                type = entity["type"].toString()
                pageHeight = 1F
                pageWidth = 1F
                // A value of "1.5" or 1.5 both give 1.5F.
                sumSurfaceEntity = entity["firstImageSurface"]?.toString()?.toFloat() ?: 0F
                page = entity["pdfPages"] as MutableList<Int>
            })
        }
    }
}

/**
 * Each element is cast to JSONObject, so an element that is not an object throws
 * ClassCastException.
 */
fun JSONArray.iterator(): Iterator<JSONObject> =
    (0 until length())
        .asSequence()
        .map { get(it) as JSONObject }
        .iterator()

fun JSONArray.toArraylist(): ArrayList<Map<String, Any>> {
    val list = arrayListOf<Map<String, Any>>()
    for (jsonObj in iterator()) {
        list.add(jsonObj.toMutableMap())
    }
    return list
}

@Throws(JSONException::class)
fun JSONArray.toIntArray(): List<Int> {
    val list = arrayListOf<Int>()
    for (i in 0 until length()) {
        // Both "3" and 3 give 3.
        list.add(this[i].toString().toInt())
    }
    return list
}

fun JSONObject.toMutableMap(): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    val keysItr: Iterator<String> = this.keys()
    while (keysItr.hasNext()) {
        val key = keysItr.next()
        // The value under pdfPages must be a JSON array, or the cast throws.
        val value = if (key == "pdfPages") (this[key] as JSONArray).toIntArray() else this[key]
        map[key] = value
    }
    return map
}
