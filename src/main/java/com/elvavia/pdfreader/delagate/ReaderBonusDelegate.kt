/*
 * Navigation into bonus content by article or pages, optionally switching reading mode, and
 * opening bonus lists with a timing callback.
 */
package com.elvavia.pdfreader.delagate

interface ReaderBonusDelegate {
    fun changeArticle(identifier: String, withChangeReadingMode: Boolean)
    fun changePage(atPage: List<Int>, withChangeReadingMode: Boolean)
    fun openBonuses(bonuses: ArrayList<Map<String, Any>>, timeIntervalClosure: (Long, Map<String, Any>) -> Unit)
}
