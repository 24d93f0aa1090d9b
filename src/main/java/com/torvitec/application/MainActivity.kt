/*
 * Hybrid web activity that supplies MarianneJSInterface as its JavaScript bridge, passing itself
 * as the native side.
 */
package com.torvitec.application

import com.elvavia.hybridwebapp.activity.HybridActivity
import com.elvavia.hybridwebapp.webkit.HybridJSInterface

class MainActivity : HybridActivity() {

    override fun createJSInterface(): HybridJSInterface {
        return MarianneJSInterface(this)
    }
}
