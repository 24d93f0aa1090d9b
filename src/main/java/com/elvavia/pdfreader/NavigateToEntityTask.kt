/*
 * Only calls finish. No entity passes through this task.
 */
package com.elvavia.pdfreader

/**
 * Closes the table of contents once an entity is picked; TocActivity goes to it as it is
 * destroyed.
 */
internal class NavigateToEntityTask(private val activity: TocActivity) : Runnable {
    override fun run() {
        activity.finish()
    }
}
