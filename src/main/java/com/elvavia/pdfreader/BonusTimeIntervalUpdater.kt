/*
 * Passes an interval and a bonus map to the reader, giving it a mutable copy of the map.
 */
package com.elvavia.pdfreader

internal class BonusTimeIntervalUpdater(private val activity: ReaderActivity) : (Long, Map<String, Any>) -> Unit {
    override fun invoke(interval: Long, bonus: Map<String, Any>) {
        activity.updateTimeInterval(interval, bonus.toMutableMap())
    }
}
