/*
 * Shows a short toast near the top of the screen using a custom inflated layout; the resource-id
 * form resolves its string and hands it to the String form, which builds and shows the toast.
 */
package com.elvavia.hybridwebapp.tools

import android.app.Activity
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

import com.elvavia.hybridwebapp.R

fun Activity.styledToastMessage(messageId: Int) = styledToastMessage(getString(messageId))

fun Activity.styledToastMessage(message: String) {

    // Posting to the UI thread lets callers on background threads use this.
    runOnUiThread {
        layoutInflater.inflate(R.layout.view_toast, null).also {
            it.findViewById<TextView>(R.id.text).apply {
                text = message
            }
            Toast(this).run {
                // Vertical offset comes from a dimension resource, converted to pixels.
                setGravity(Gravity.TOP,0, resources.getDimensionPixelOffset(R.dimen.toastTopOffset))
                duration = Toast.LENGTH_SHORT
                view = it

                show()
            }
        }
    }
}
