/*
 * Groups logging enums and keeps one dlyDocDataId in the companion object, shared across the
 * process. defineDlyWith replaces every underscore, so "a_b" is stored as "a++b"; until it is
 * called the getter returns the initial value.
 */
package com.elvavia.pdfreader

class PDFReaderLogger{
    enum class FileType{
        PDF, DLY
    }

    enum class XmlReader{
        RXE
    }

    enum class XmlEntity{
        BOARD, ARTICLE
    }

    companion object {
        private var dlyDocDataId = ""

        private fun setDlyDocDataId(uid: String) {
            dlyDocDataId = uid
        }

        fun defineDlyWith(uid: String) {
            setDlyDocDataId(uid.replace("_", "++"))
        }

        fun getDlyDocDataID(): String {
            return dlyDocDataId
        }
    }
}
