/*
 * Supplies bonus items as string-keyed maps, handles item clicks and provides a preview fragment.
 */
package com.elvavia.bonuskit.delegate

import androidx.fragment.app.Fragment

interface BonusActivityDelegate {
    public fun data(): List<Map<String, Any>>
    public fun clickAt(index: Int)
    public fun bonusPreview(): Fragment
    public fun bonus(index: Int): Map<String, Any>
}
