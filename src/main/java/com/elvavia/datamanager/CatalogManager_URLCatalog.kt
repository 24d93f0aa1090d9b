/*
 * Finds or creates the URLDocument for uniqueId. Another document type under that id throws
 * CatalogManagerError. With createOrUpdate, a match gets the new metadata and a missing document
 * is created; without it, a missing document yields null.
 */
package com.elvavia.datamanager

import org.json.JSONObject

fun CatalogManager.urlDocumentWith(uniqueId: Int, metadata: JSONObject, createOrUpdate: Boolean): URLDocument? {
    val doc = this.documentWith(uniqueId, false)
    return if ( doc != null && doc !is URLDocument)
        throw CatalogManager.CatalogManagerError("Searched for URLDocument, but found ${doc.javaClass.name}")
    else {
        val foundURL = doc is URLDocument
        when {
            foundURL && createOrUpdate -> {
                doc!!.metadata = metadata
                doc as URLDocument
            }
            foundURL -> doc as URLDocument
            doc == null && createOrUpdate -> URLDocument(uniqueId, metadata, this)
            else -> null
        }
    }
}
