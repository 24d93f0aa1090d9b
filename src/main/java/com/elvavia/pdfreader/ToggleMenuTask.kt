/*
 * Holds the menu and the animated flag, and run passes that flag to animateMenu unchanged.
 */
package com.elvavia.pdfreader

/**
 * Shows or hides the bars, posted by toggleMenu after its delay.
 */
internal class ToggleMenuTask(
        private val menu: ReaderActivityMenuImpl,
        private val animated: Boolean,
        @Suppress("UNUSED_PARAMETER") delay: Long
) : Runnable {
    override fun run() {
        menu.animateMenu(animated)
    }
}
