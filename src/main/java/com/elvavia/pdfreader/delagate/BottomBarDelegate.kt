/*
 * Callback that hands a bottom bar view to the host together with the reading mode it belongs to.
 */
package com.elvavia.pdfreader.delagate

import android.view.View
import com.elvavia.pdfreader.ModeType

interface BottomBarDelegate {
    fun bottomBar(view: View, mode: ModeType)
}
