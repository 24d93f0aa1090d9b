/*
 * Logger extensions that call Logger.define under "READING_BONUS", one with a bonus map's text.
 */
package com.elvavia.bonuskit

import com.elvavia.logger.Logger

internal fun Logger.Companion.defineBonusContext(bonus: Map<String, Any>) {
   Logger.define("BONUS_${bonus.toString()}", "READING_BONUS")
}

internal fun Logger.Companion.closeBonusKit() {
    Logger.define("", "READING_BONUS")
}
