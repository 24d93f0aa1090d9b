/*
 * Schedules entity or page navigation half a second later on a Handler, and re-enables the bonus
 * menu button.
 */
package com.elvavia.pdfreader

import android.os.Handler

fun ReaderActivity.gotoEntity(article: String) {
    Handler().postDelayed(GotoEntityTask(this, article), 500)
}

fun ReaderActivity.gotoPage(page: Int) {
    Handler().postDelayed(GotoPageTask(this, page), 500)
}

fun ReaderActivity.displayBonusBtn() {
    displayBonus = true
    invalidateOptionsMenu()
}
