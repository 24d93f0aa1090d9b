/*
 * Builds catalog documents from JSON, starts a token-based document download and keeps each
 * document's cover image as a file on disk. downloadWithToken sets the preferred download id,
 * cancels any running download, starts one in a mode chosen by authentication, then fetches the
 * cover. fileCover and downloadCover both store the cover as uniqueId plus ".jpg" in the documents
 * root folder. They call coverRequest only when that file is missing, and delete a partly written
 * file on IOException.
 */
package com.elvavia.hybridwebapp.extend

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.elvavia.datamanager.CatalogManager
import com.elvavia.datamanager.DLYDocument
import com.elvavia.datamanager.Document
import com.elvavia.datamanager.PreferedDownloadId
import com.elvavia.datamanager.dlyDocumentWith
import com.elvavia.documentdownloader.DlyDownloader
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.webkit.Token
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * The passed jsonDoc is modified: a one-element "issues_data" array is merged into the top level,
 * with its keys overwriting same-named ones, and then removed. Lookup without creation is tried
 * first; only if it yields null is the document created or updated.
 */
fun CatalogManager.get(jsonDoc : JSONObject): DLYDocument? {
    if( jsonDoc.has("issues_data")){
        val array = jsonDoc.getJSONArray("issues_data")
        // Zero or several issues cannot be merged into one document, so null is returned before
        // any change to jsonDoc.
        if(array.length() != 1) return null
        val issueData : JSONObject = array[0] as JSONObject
        for(key in issueData.keys())
            jsonDoc.put(key, issueData[key])
        jsonDoc.remove("issues_data")
    }

    // try to build a DLYDocument with given JSON
    return dlyDocumentWith(json = jsonDoc, createOrUpdate = false) ?:
        dlyDocumentWith(jsonDoc, createOrUpdate = true)

}

fun DLYDocument.downloadWithToken(token : Token) {
    DLYDocument.preferedDownloadId =
            PreferedDownloadId.Phenix

    if(downloader != null) cancelDownload()

    // The store endpoint comes from the token's selected store id.
    val url: String = AppSetting.serviceUrl("/store/${token.storeSelected.id}")

    // Authenticated tokens download in SYNCHRONIZED mode, others in ANONYMOUS mode.
    if (token.isAuthentified)
        downloadDLY(
                serviceUrl = URL(url),
                token = token.token,
                mode = DlyDownloader.Mode.SYNCHRONIZED)
    else if (!token.isAuthentified)
        downloadDLY(
                serviceUrl = URL(url),
                token = token.token,
                mode = DlyDownloader.Mode.ANONYMOUS)

    // Exceptions thrown while fetching the cover propagate to the caller of downloadWithToken.
    downloadCover()
}

fun DLYDocument.streamCover() : InputStream {
    val file = fileCover()
    return file.inputStream()
}

fun DLYDocument.bitmapCover() : Bitmap {
    val file = fileCover()
    return BitmapFactory.decodeFile(file.absolutePath)
}

private fun DLYDocument.fileCover() : File {
    // Only the path part of the root URL is used as the folder. mkdir creates just the last level,
    // so the parent folders must already exist.
    val urlFolder = URL(Document.documentsFolderRootPath)
    var folder = File(urlFolder.path)
    if (!folder.exists())
        folder.mkdir()

    val fileCover = File(folder.absolutePath, "$uniqueId.jpg")
    if(!fileCover.exists()) {
        val input = coverRequest()
        fileCover.createNewFile()
        // A cover cut off on the way is not kept, so the next request fetches it again.
        try {
            input.use { fileCover.outputStream().use { output -> input.copyTo(output) } }
        } catch (e: IOException) {
            fileCover.delete()
            throw e
        }
    }
    return fileCover
}

@Throws(IOException::class, JSONException::class)
fun DLYDocument.downloadCover() {
    val urlFolder = URL(Document.documentsFolderRootPath)
    var folder = File(urlFolder.path)
    if (!folder.exists()) folder.mkdir()

    val fileCover = File(folder.absolutePath, "$uniqueId.jpg")
    if(fileCover.exists()) return

    val input = coverRequest()
    fileCover.createNewFile()
    val output = fileCover.outputStream()
    try {
        input.copyTo(output)
    } catch (e: IOException) {
        // A cover cut off on the way is not kept, so the next call fetches it again.
        fileCover.delete()
        throw e
    } finally {
        // Close failures are only printed, so they cannot replace an exception from the copy.
        try {
            input.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            output.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}

@Throws(IOException::class, JSONException::class)
private fun DLYDocument.coverRequest() : InputStream {
    // Missing metadata throws a plain Throwable and a missing "cover_url" throws a plain
    // Exception, not the declared types.
    val meta = metadata ?: throw Throwable("missing metadata document $uniqueId")
    if (!meta.has("cover_url"))
        throw Exception("missing information in metadata $uniqueId")

    // add cover-medium after default url cover
    val cover = meta.getString("cover_url")+"/cover-medium.jpg"

    val url = URL(cover)
    return url.openStream()
}
