/*
 * Application subclass that initialises OneSignal when the app is created. Notifications arriving
 * while the app is in focus are shown as notifications, and the device is unsubscribed when
 * notifications are disabled. It then calls DocumentDownloader.deviceToken with null and, if a
 * device identifier is stored in the default preferences, sets it as OneSignal's external user id.
 */
package com.elvavia.hybridwebapp

import android.app.Application

import androidx.preference.PreferenceManager

import com.elvavia.documentdownloader.DocumentDownloader
import com.onesignal.OneSignal

open class OneSignalApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        initOneSignal()
    }

    private fun initOneSignal() {
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()

        // Any exception from these steps is printed and swallowed, so startup continues.
        try {
            DocumentDownloader.deviceToken(null)

            val preferences = PreferenceManager.getDefaultSharedPreferences(this)
            val storedDeviceIdentifier = preferences.getString("UniqueLocalDeviceIdentifier", null)
            if (storedDeviceIdentifier != null) {
                OneSignal.setExternalUserId(storedDeviceIdentifier)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }
}
