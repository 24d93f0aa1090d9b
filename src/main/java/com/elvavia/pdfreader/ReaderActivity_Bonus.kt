/*
 * Forwards reader navigation to a bonus delegate and feeds bonus time updates back into the
 * article fragment. The delegate is reached through readerBonusDelegate?.get(), and each call does
 * nothing when that yields null. updateBonus picks an article or page change from the reading
 * mode. openBonuses stores a BonusTimeIntervalUpdater in closureTimeInterval and passes it to the
 * delegate, and cleanBonusClosure clears it.
 */
package com.elvavia.pdfreader

import com.elvavia.pdfreader.articlefragment.currentTimeInterval

/**
 * Shared callback that openBonuses sets and cleanBonusClosure clears; it stays null until bonuses
 * are opened.
 */
var closureTimeInterval: ((Long, Map<String, Any>) -> Unit)? = null

fun ReaderActivity.bonusChangeArticle(info: InfosForLogger) {
    readerBonusDelegate?.get()?.apply {
        val identifier = info.entity?.identifier ?: return

        // The second argument is true when the logged mode differs from the activity's current
        // reading mode.
        changeArticle(identifier, info.mode != readingMode)
    }
}

fun ReaderActivity.bonusChangePage(info: InfosForLogger) {
    // A page label such as "3 - 4" becomes [3, 4], and "5" becomes [5]; a part that is not a
    // number throws NumberFormatException.
    readerBonusDelegate?.get()?.changePage(
        info.page.replace(" ", "").split("-").map(String::toInt),
        info.mode != readingMode
    )
}

fun ReaderActivity.updateBonus(info: InfosForLogger) {
    if (readerInterface.bonuses().isEmpty())
        return

    when (readingMode) {
        ModeType.ARTICLE -> bonusChangeArticle(info)
        else -> bonusChangePage(info)
    }
}

fun ReaderActivity.cleanBonusClosure() {
    closureTimeInterval = null
}

fun ReaderActivity.openBonuses() {
    // The flag is reset before the early returns, so it is cleared even when there are no bonuses.
    displayBonus = false

    val bonuses = readerInterface.xmlProvider.bonuses ?: return

    if (bonuses.isEmpty())
        return

    val closure: (Long, Map<String, Any>) -> Unit = BonusTimeIntervalUpdater(this)
    closureTimeInterval = closure

    readerBonusDelegate?.get()?.openBonuses(readerInterface.xmlProvider.bonuses, closure)
}

fun ReaderActivity.updateTimeInterval(time: Long, bonus: Map<String, Any>) {
    readerBonusDelegate?.get() ?: return

    // A missing key gives the text "null" through Kotlin's Any?.toString().
    val entityId = bonus["entityId"].toString()

    // A negative time while highlighting turns highlighting off; otherwise a visible article
    // fragment whose restored entity matches turns it on. In every other case the flag and the
    // fragment are left as they are.
    if (articleJsInterface.jsHighlightIsActive && time < 0) {
        articleJsInterface.jsHighlightIsActive = false

        fragarticle.currentTimeInterval(time)
    } else if (!fragarticle.isHidden && entityId == fragarticle.entityToRestore()?.identifier) {
        articleJsInterface.jsHighlightIsActive = true

        fragarticle.currentTimeInterval(time)
    }
}
