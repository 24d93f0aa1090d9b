/*
 * Hands a restore result to callback as a new JSON holding only "restore_value".
 */
package com.elvavia.hybridwebapp.webkit

import org.json.JSONObject

data class RestoreObject(
    val callback: (JSONObject) -> Unit
) : PurchaseObject() {
    fun setRestore(value: String) {
        callback(JSONObject().apply {
            put("restore_value", value)
        })
    }
}
