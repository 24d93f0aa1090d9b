/*
 * Declares a name constant, a shared mutable string map and download step names; nothing here
 * reads them.
 */
package com.elvavia.documentdownloader

import java.util.HashMap

class DownloaderLogger {
    companion object {
        const val IN_DOWNLOADING = "IN_DOWNLOADING"

        internal var documents = HashMap<String, String>()
    }

    enum class Step {
        GET_DWL_INFO,
        DWL_FILE,
        CHECK_MD5,
        DWL_DRM,
        ASSEMBLING;
    }
}
