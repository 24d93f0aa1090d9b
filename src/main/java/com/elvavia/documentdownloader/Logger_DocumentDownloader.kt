package com.elvavia.documentdownloader

import android.util.Log
import com.elvavia.documentdownloader.DownloaderError.DocumentDownloaderError.*
import com.elvavia.logger.DataKey
import com.elvavia.logger.Logger
import java.net.URL

//Definit un logger pour DocumentDownloader;
//Ici, c'est juste pour logger des info concernant les downloads en cours.
//Ces infos sont stockees dans DownloaderLogger.documents

//rajoute une fonction de log pour gerer l'etat d'un download dans une classe ou fonction statique
// => definit dans cette extension

/**
 *  A static function to set downloader state
 *
 * @param docId The id of the file
 * @param step The donwload state
 */
fun Logger.Companion.setDwlState(docId: String, step: DownloaderLogger.Step?) {

    synchronized(DownloaderLogger.documents) {
        // Skips the update when the stored step already matches. A null step with no entry for
        // docId also returns here, so removing an unknown id does nothing.
        if (DownloaderLogger.documents[docId] == step?.name) return

        // A null step removes the entry, so the map only lists downloads that are still in
        // progress.
        if (step != null) DownloaderLogger.documents[docId] = step.name else DownloaderLogger.documents.remove(docId)
        // The whole map's text is passed to define under "IN_DOWNLOADING" after every change.
        define(DownloaderLogger.documents.toString(), DownloaderLogger.IN_DOWNLOADING)
    }
}

/**
 *  Log the download state for the given DocumentDownloader
 * just mention with which file, and in which state, there is some downloads
 * => a singleton of this kind of objects exists that will manage the logging and the construction of the list
 *
 * @param downloader The downloader
 * @param step The end step of the download
 */
fun context(downloader: DocumentDownloader, step: DownloaderLogger.Step?) {

    // Key choice: a DlyDownloader uses its info id, a URLDownloader the last segment of its URL,
    // and any other downloader the last segment of its local file path.
    val docId = if (downloader is DlyDownloader) downloader.dlyInfo.id else {
        if (downloader is URLDownloader) downloader.url.lastPathComponent
        else downloader.downloadedFilePath.lastPathComponent
    }

    Logger.setDwlState(docId, step)
}

// Last segment of the URL's file part, or "" when there is no URL
private val URL?.lastPathComponent: String
    get() {
        if (this !is URL) return ""
        return file.substring(file.lastIndexOf('/') + 1)
    }

/**
 *  Log the download state and error for the given DocumentDownloader,
 * with information for updating the state table
 * and also send post and error to analytic server
 *
 * NB: function to be called only on important event : BeginWork, FullyDownloaded, Cancel and Error
 *
 * @param downloader The downloader
 */
fun context(downloader: DocumentDownloader) {

    // Analytics are sent before the state table is updated; they only go out for a DlyDownloader.
    Logger.analyticsData(downloader) //peut dégager dans le cas ou l'on veut pas utiliser l'analytic

    val docId = if (downloader is DlyDownloader) downloader.dlyInfo.id else {
        if (downloader is URLDownloader) downloader.url.lastPathComponent
        else downloader.downloadedFilePath.lastPathComponent
    }

    when(downloader.state) {
        // NO_DOWNLOADING maps to GET_DWL_INFO and IN_DOWNLOADING to DWL_FILE. Finished or failed
        // downloads are removed from the table.
        DocumentDownloader.State.NO_DOWNLOADING      -> Logger.setDwlState(docId, DownloaderLogger.Step.GET_DWL_INFO)
        DocumentDownloader.State.IN_DOWNLOADING      -> Logger.setDwlState(docId, DownloaderLogger.Step.DWL_FILE)
        DocumentDownloader.State.HAS_BEEN_DOWNLOADED -> Logger.setDwlState(docId, null)
        DocumentDownloader.State.IN_ERROR            -> {
            if (downloader.error?.originalException != null)
                Logger.send(downloader.error?.originalException!!)
            else {
                // A cancel reaches IN_ERROR with no exception, so its message is checked to avoid
                // logging it as an error.
                if (CANCELLED.name != downloader.error?.message)
                    Logger.log(Log.ERROR, "Downloader state in error but no exception object")
            }

            Logger.setDwlState(docId, null)
        }
        DocumentDownloader.State.PREPARE_DOWNLOADING, DocumentDownloader.State.CHECKING_VALIDITY -> {}
    }
}

//sends downloads analytic data to server
fun Logger.Companion.analyticsData(downloader: DocumentDownloader) {

	if (downloader !is DlyDownloader) return
	val data = HashMap<String, String>()

	val data_action = 	when (downloader.dlyInfo.type) {
		DocumentInformationType.LogisticienDocument    -> "download++" + downloader.dlyInfo.id
		DocumentInformationType.PhenixIssue            -> "download_phenix++" + downloader.dlyInfo.id
		DocumentInformationType.LogisticienDlyDocument    -> "download++" + downloader.dlyInfo.id
	}

	// For example, a PhenixIssue with id "42" and offer 7 gives "download_phenix++42++7".
	var action: String = data_action
	downloader.offer?.also {
		action = data_action + "++" + it //gets the id if any, and the offer id if any
	}

	data[DataKey.CATEGORY.name] = "kiosk"
	data[DataKey.ACTION.name] = action

	// Only the start, success and error states send data. Any other state returns before sendData.
	when (downloader.state) {
		DocumentDownloader.State.NO_DOWNLOADING       -> data[DataKey.NAME.name] = "launched"
		DocumentDownloader.State.HAS_BEEN_DOWNLOADED  -> data[DataKey.NAME.name] = "success"
		DocumentDownloader.State.IN_ERROR			  -> {
			data[DataKey.NAME.name] =
				if (downloader.error?.downloaderErrorCode() == CANCELLED) "aborted" else "errorMsg"

			// A cancel or an unlisted code sends no VALUE. A server error without an HTTP code
			// sends "0".
			val errorCode = when (downloader.error?.downloaderErrorCode()) {
				DRM_ERROR           -> 1040
				BAD_MD5             -> 1030
				OTHER_EXCEPTION     -> 1050
				SERVER_CODE_ERROR   -> downloader.error?.httpError() ?: 0
				else                -> null
			}
			if (errorCode != null) data[DataKey.VALUE.name] = errorCode.toString()
		}
		else                                          -> return
	}

	Log.d(javaClass.name, "Debug ANALYTIC DATA : $data")

	sendData(data)
	data.clear()
}
