/*
 * A shared singleton callback that logs string results at warning level through Logger and skips
 * results that equal the text "null".
 */
package com.elvavia.pdfreader.articlefragment

import android.util.Log
import android.webkit.ValueCallback
import com.elvavia.logger.Logger

internal class JsLogCallback private constructor(): ValueCallback<String> {
    companion object {
        val instance = JsLogCallback()
    }

    override fun onReceiveValue(value: String?) {
        if (value != "null") {
            // A real null value here would throw, because only the literal string "null" is
            // filtered out.
            Logger.log(Log.WARN, value!!)
        }
    }
}
