/*
 * A Document that is downloaded as a .dly file, with the download request built from its metadata
 * or its unique id depending on the shared preferedDownloadId setting. Equality compares the
 * common Document fields of two DLYDocuments only. All instances share one hash code, so hashed
 * sets fall back on equals. downloadDLY builds a DlyDownloader, records the target path and hands
 * the downloader to the base download.
 */
package com.elvavia.datamanager

import com.elvavia.documentdownloader.DlyDownloader
import com.elvavia.documentdownloader.DocumentInformationType
import org.json.JSONObject
import java.net.URL

class DLYDocument: Document {
    /**
     * Shared by all DLYDocuments, so a change affects every later downloadDLY call.
     */
    companion object {
        var preferedDownloadId = PreferedDownloadId.LogisticDly
    }

    /**
     * Uses issue_id from the server JSON as the unique id.
     */
    constructor(serverJson: JSONObject, manager: CatalogManager) : super(serverJson.getInt("issue_id"), serverJson, manager) {
    }
    /**
     * CatalogManager calls this constructor through reflection when it restores saved documents.
     */
    constructor(savedData: JSONObject, manager: CatalogManager, flags: Int): super(savedData, manager, flags) {
    }

    override fun equals(other: Any?): Boolean {
        // Requires the exact class, so a subclass instance never compares equal to a DLYDocument.
        return if ( other == null || other.javaClass != DLYDocument::class.java )
            false
        else {
            fieldsEqual( other as Document )
        }
    }

    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    /**
     * Returns false when a download is already attached, when metadata is null, or when the chosen
     * mode needs logistic_doc_id and the key is absent. For uniqueId 42 the file is the root path
     * followed by /42.dly.
     */
    fun downloadDLY(serviceUrl: URL, token: String, mode: DlyDownloader.Mode): Boolean {
        if (downloader != null)
            return false

        if ( Document.documentsFolderRootPath == null )
            throw Document.DocumentError("Could not make file path. Field Document.documentsFolderRootPath is null")

        // Kept on the document only when a download starts.
        val filePath = URL( Document.documentsFolderRootPath + "/" + uniqueId + ".dly" )

        val downloader: DlyDownloader = when ( Companion.preferedDownloadId ) {
            PreferedDownloadId.Logistic -> {
                if ( metadata == null )
                    return false
                
                // getInt throws if logistic_doc_id is present but not numeric; an absent key ends
                // the call with false.
                val docId = (if ( metadata!!.has("logistic_doc_id") )
                    metadata!!.getInt("logistic_doc_id")
                else
                    null) ?: return false

                val pubId = if ( metadata != null && metadata!!.has("logistic_pub_id") )
                    metadata!!.getInt("logistic_pub_id")
                else null

                // logistic_service_id takes precedence over service_id; with neither key, the
                // downloader gets null.
                val serviceId = if ( metadata != null )
                    when {
                        metadata!!.has("logistic_service_id") -> metadata!!.getString("logistic_service_id")
                        metadata!!.has("service_id") -> metadata!!.getString("service_id")
                        else -> null
                    }
                else null

                DlyDownloader(docId.toString(), pubId.toString(), serviceId, token, mode,  serviceUrl, filePath)
            }
            PreferedDownloadId.LogisticDly -> {
                if ( metadata == null )
                    return false

                val docId = (if ( metadata!!.has("logistic_doc_id") )
                    metadata!!.getInt("logistic_doc_id")
                else
                    null) ?: return false

                DlyDownloader(docId.toString(), token, mode,  serviceUrl, filePath)
            }
            // Needs no metadata; the unique id is sent together with the PhenixIssue information
            // type.
            PreferedDownloadId.Phenix -> DlyDownloader(uniqueId.toString(), DocumentInformationType.PhenixIssue, token, mode, serviceUrl, filePath)
        }

        // Set only after a downloader exists, so every early return leaves filePath as it was.
        this.filePath = filePath
        return download(downloader)
    }
}
