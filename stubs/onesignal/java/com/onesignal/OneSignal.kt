// Stand-in for the OneSignal 3.x push SDK (com.onesignal.OneSignal), which can't be had here: it
// keeps and logs what the app gives it (init options, external user id) and sends no push.
package com.onesignal

import android.content.Context
import android.util.Log

object OneSignal {
    private const val TAG = "OneSignal"

    enum class OSInFocusDisplayOption { None, InAppAlert, Notification }

    /** The context given to startInit, kept once init() ran. */
    var appContext: Context? = null
        private set
    var inFocusDisplayType: OSInFocusDisplayOption? = null
        private set
    var unsubscribeWhenNotificationsAreDisabled: Boolean = false
        private set
    var externalUserId: String? = null
        private set

    class Builder internal constructor(private val context: Context) {
        private var displayOption = OSInFocusDisplayOption.InAppAlert
        private var unsubscribe = false

        fun inFocusDisplaying(option: OSInFocusDisplayOption): Builder = apply { displayOption = option }

        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean): Builder = apply { unsubscribe = set }

        fun init() {
            appContext = context.applicationContext
            inFocusDisplayType = displayOption
            unsubscribeWhenNotificationsAreDisabled = unsubscribe
            Log.i(TAG, "init in ${context.packageName}: inFocusDisplaying=$displayOption unsubscribeWhenNotificationsAreDisabled=$unsubscribe")
        }
    }

    @JvmStatic
    fun startInit(context: Context): Builder = Builder(context)

    @JvmStatic
    fun setExternalUserId(externalId: String) {
        externalUserId = externalId
        Log.i(TAG, "setExternalUserId $externalId")
    }
}
