/*
 * Chrome client for the secondary web screens that leaves JavaScript console messages to the
 * WebView's default handling. A private helper can format a message with its source, line and
 * text, write it to Logcat and show it in a dialog on the UI thread.
 */
package com.elvavia.hybridwebapp.activity

import android.app.Activity
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

import androidx.appcompat.app.AlertDialog

import com.elvavia.hybridwebapp.R

/**
 * Default [WebChromeClient] for [OtherWebActivity] and [SummaryActivity]
 * Console messages are not handled by this client.
 */
open class OtherChromeClient(private val activity: Activity?) : WebChromeClient(){

    /**
     * Returning false tells the WebView this client did not handle the message.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        return false
    }

    private fun displayConsoleMessage(consoleMessage: ConsoleMessage){
        val message = activity?.getString(R.string.consoleMessageTemplate, consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message())
        Log.e("Other-JS", message)
        activity?.runOnUiThread(java.lang.Runnable {
            AlertDialog.Builder(activity)
                    .setTitle(R.string.consoleMessageTitle)
                    .setMessage(message)
                    .setPositiveButton(R.string.hybrid_ok, null)
                    .show()
        })
    }
}
