/*
 * Callbacks for a bonus screen: reports the current item, clicks and exit, and supplies a Context;
 * playingChange alone has an empty default.
 */
package com.elvavia.bonuskit.delegate

import android.content.Context
import android.view.View

interface BonusDelegate {
    public fun current(info: Map<String, Any>)
    public fun playingChange() {}
    public fun exit()
    public fun addRemoteToView(view: View)
    public fun context(): Context
    public fun clickAt(bonus: Map<String, Any>)
}
