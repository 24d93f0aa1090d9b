/*
 * Adds URL-based downloading to Document. The local target path is built from the shared root
 * folder, the uniqueId and a file extension, and the transfer is then handed to the base download
 * flow through a URLDownloader. Its constructors are internal, so only code in the same module
 * creates instances.
 */
package com.elvavia.datamanager

import com.elvavia.documentdownloader.URLDownloader

import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

class URLDocument : Document  {

    internal constructor(uniqueId: Int, metadata: JSONObject?, manager: CatalogManager): super(uniqueId, metadata, manager)

    @Throws(MalformedURLException::class, URISyntaxException::class, JSONException::class)
    internal constructor(savedData: JSONObject, manager: CatalogManager, flags: Int): super(savedData, manager, flags)

    /**
     * Matches only exact URLDocument instances, then compares the shared Document fields.
     */
    override fun equals(other: Any?): Boolean {
        return (other?.javaClass == URLDocument::class.java && fieldsEqual(other as Document))
    }

    fun downloadURL(sourceUrl: URL, fileExtension: String): Boolean {
        if (downloader != null) return false
        if (fileExtension.isEmpty()) throw Document.DocumentError("File extension is an empty String")
        documentsFolderRootPath?.let { filePath = URL("$it/${uniqueId}.$fileExtension") }
            ?: throw Document.DocumentError("Could not make file path. Field Document.documentsFolderRootPath is null")
        return download(URLDownloader(sourceUrl, filePath!!))
    }

    /**
     * Every URLDocument returns the same hash, so equal instances always hash alike, and equals
     * alone separates them.
     */
    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
