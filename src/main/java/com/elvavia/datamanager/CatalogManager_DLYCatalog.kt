/*
 * Finds or creates the DLYDocument whose unique id is the JSON's issue_id. An id held by another
 * document type throws CatalogManagerError. With createOrUpdate, an existing match gets the JSON
 * as its new metadata and a missing one is created; without it, a missing one yields null.
 */
package com.elvavia.datamanager

import org.json.JSONObject

fun CatalogManager.dlyDocumentWith(json: JSONObject, createOrUpdate: Boolean): DLYDocument? {
    val doc = documentWith(json.getInt("issue_id"), false)
    return if ( doc != null && doc !is DLYDocument)
        throw CatalogManager.CatalogManagerError("Searched for DLYDocument, but found ${doc.javaClass.name}")
    else {
        val foundDLY = doc is DLYDocument
        when {
            foundDLY && createOrUpdate -> {
                doc!!.metadata = json
                doc as DLYDocument
            }
            foundDLY -> doc as DLYDocument
            doc == null && createOrUpdate -> DLYDocument(json, this)
            else -> null
        }

    }
}
