/*
 * Only the opening of the menu calls tapOnAction, and its closing is ignored.
 */
package com.elvavia.pdfreader

import androidx.appcompat.app.ActionBar

/**
 * An opened options menu counts as an action: pending bar toggles are dropped, so the bars stay
 * while the user picks an item.
 */
class MenuVisibilityListener(private val activity: ReaderActivity) : ActionBar.OnMenuVisibilityListener {
    override fun onMenuVisibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            activity.readerInterface.tapOnAction()
        }
    }
}
