/*
 * Maps a file extension to a MIME type string through a fixed table.
 */
package com.elvavia.pdfreader

class HttpTools {


    companion object {
        private val mimeTypes = mapOf(
                "js" to "application/javascript",
                "xhtml" to "application/xhtml+xml",
                "xml" to "text/xml",
                "html" to "text/html",
                "htm" to "text/html",
                "gif" to "image/gif",
                "jpg" to "image/jpeg",
                "jpeg" to "image/jpeg",
                "png" to "image/png",
                "css" to "text/css",
                "woff" to "application/font-woff",
                "ttf" to "application/font-ttf",
                "otf" to "application/font-otf",
                "txt" to "text/plain",
                "svg" to "image/svg+xml",
                "mp4" to "video/mp4",
                "mp3" to "audio/mp3",
                "json" to "application/json",
                "ncx" to "application/x-dtbncx+xml",
                "default" to "application/octet-stream"
        )

        fun mimeTypeFromFileExtension(extensionStr: String): String {
            val extension = extensionStr.toLowerCase()
            // Lookup ignores case, so "PNG" gives "image/png"; any extension not in the table,
            // e.g. "pdf", falls back to the "default" entry, application/octet-stream. Keys carry
            // no dot, so ".png" also falls back. getValue cannot throw because the "default" entry
            // is always present.
            return mimeTypes[extension] ?: mimeTypes.getValue("default")
        }
    }

}
