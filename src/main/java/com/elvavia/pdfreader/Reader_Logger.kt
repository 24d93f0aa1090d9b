/*
 * Adds reader analytics calls to the Logger companion. Simple events use buildEventMap with
 * category "reader", an action and a name. Context calls use define with a value and a slot such
 * as READER_VIEW or READING_DOCUMENT. Page and article opens go through sendReaderEvent, which
 * joins fields with "++". dispatchReadingInformationForDataLogger avoids resending by returning
 * the info it last sent.
 */
package com.elvavia.pdfreader

import com.elvavia.logger.DataKey
import com.elvavia.logger.Logger

fun Logger.Companion.defineArticleReadingMode() {
    sendData(buildEventMap("reading_mode", "article"))
}

fun Logger.Companion.definePdfReadingMode() {
    sendData(buildEventMap("reading_mode", "page"))
}

fun Logger.Companion.summary() {
    sendData(buildEventMap("table_of_content", ""))
}

fun Logger.Companion.tutorial(name: String) {
    sendData(buildEventMap("tutorial", name))
}

fun Logger.Companion.closeReader() {
    // Empty values clear both the view context and the document context.
    define("" , "READER_VIEW")
    define("" , "READING_DOCUMENT")
}

fun Logger.Companion.search(name: String) {
    sendData(buildEventMap("query", name))
}

fun Logger.Companion.addBookMark(page: Int) {
    sendData(buildEventMap("bookmark", "page_$page"))
}

fun Logger.Companion.defineDocContext(type: PDFReaderLogger.FileType, id: String?) {

    if (id == null) {
        closeReader()
    } else {
        // The value is the enum constant's name, an underscore and the id.
        define("${type.name}_$id", "READING_DOCUMENT")
    }
}

fun Logger.Companion.dispatchReadingInformationForDataLogger(sendInfos: InfosForLogger, last: InfosForLogger?): InfosForLogger? {
    val entity = sendInfos.entity

    // The info is logged only when it differs by equals from the previous one and the menu is
    // closed; otherwise last is returned unchanged.
    if (sendInfos != last && sendInfos.menuIsClosed) {
        val section: String

        if (entity != null) {
            section = entity.section!!
            defineXMLViewContext(PDFReaderLogger.XmlReader.RXE, PDFReaderLogger.XmlEntity.ARTICLE, entity.identifier!!)
        } else {
            section = ""
        }

        when {
            // A page label "3 - 4" becomes "3-4", so the event sent is, for example,
            // open++page++3-4++ followed by the section.
            sendInfos.mode == ModeType.PDF -> definePDFViewContext(sendInfos.page.replace(" ", ""), section)
            else -> defineXMLViewContext(entity!!)
        }
        // The returned info becomes the caller's next last.
        return sendInfos
    }

    return last
}

fun Logger.Companion.definePDFViewContext(page: String, zoom: Float) =
        define("PDF_page_${page}_x$zoom", "READER_VIEW")

fun Logger.Companion.definePDFViewContext(page: String, section: String = "") = sendReaderEvent("open++page++$page++$section")

fun Logger.Companion.defineXMLViewContext(reader: PDFReaderLogger.XmlReader, xmlEntity: PDFReaderLogger.XmlEntity, identifier: String) =
        define("XML_${reader.name}_${xmlEntity.name}_$identifier", "READER_VIEW")

fun Logger.Companion.defineXMLViewContext(entity: Entity) {
    // Pages [3, 4], section "News", title "T" and id "a1" give open++article++3-4++News++T++a1; a
    // null section or title leaves that field empty.
    var eventMessage = "open++article++${entity.page.joinToString("-")}++"

    entity.section?.let { eventMessage += it }
    eventMessage += "++"
    entity.title?.let { eventMessage += it }
    eventMessage += "++${entity.identifier}"

    sendReaderEvent(eventMessage)
}

fun Logger.Companion.webLink(link: String, page: Int) {
    sendReaderEvent("outlink++page_$page++$link")
}

private fun buildEventMap(eventAction: String, eventName: String): HashMap<String, String> {
    val map = hashMapOf<String, String>()

    map[DataKey.CATEGORY.name] = "reader"
    map[DataKey.ACTION.name] = eventAction
    map[DataKey.NAME.name] = eventName

    return map
}

// Sends a reader event keyed by the current document id; skipped while no document is open
private fun sendReaderEvent(eventAction: String) {
    if (PDFReaderLogger.getDlyDocDataID().isEmpty())
        return

    // The document id fills the action slot and the event string fills the name slot.
    val data = buildEventMap(PDFReaderLogger.getDlyDocDataID(), eventAction)

    customDimensionVersion?.let { data["CustomDimensionVersion"] = it }

    Logger.sendData(data)
}

private val customDimensionVersion: String?
    get() = null
