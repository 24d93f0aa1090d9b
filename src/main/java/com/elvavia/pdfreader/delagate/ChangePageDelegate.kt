/*
 * Receives page changes by number or label, entity navigation, and requests to return to reading.
 */
package com.elvavia.pdfreader.delagate

interface ChangePageDelegate {
    fun currentPage(page: Int)
    fun currentPageLabel(label: String)
    fun gotoEntity(entityId: String)
    fun returnToRead()
}
