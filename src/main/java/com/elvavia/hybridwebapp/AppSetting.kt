/*
 * Holds the app's settings in a companion object and derives the web and service URLs from them.
 * applySettings must be called first, because every getter reads the lateinit fields it sets. It
 * also configures FidjiStoreKit with the app id, the phenix URL and the API key. The website
 * version parsed from a loaded URL is kept in private SharedPreferences, so that websiteUrl can
 * point at that versioned path when offline.
 */
package com.elvavia.hybridwebapp

import android.content.Context
import android.content.SharedPreferences

import com.elvavia.purchasemanager.FidjiStoreKit
import com.elvavia.purchasemanager.models.FidjiSetting

import java.net.URL

class AppSetting {

    companion object {
        private lateinit var appContext: Context
        private lateinit var dataSettings: DataSetting

        fun applySettings(appContext: Context, dataSettings: DataSetting) {
            // Only the application context is kept
            this.appContext = appContext.applicationContext
            this.dataSettings = dataSettings

            // Configure the store kit with the same settings
            FidjiStoreKit.define(
                    this.appContext,
                    FidjiSetting(
                            dataSettings.appId,
                            URL(dataSettings.phenixUrl),
                            dataSettings.apiKey
                    )
            )
        }

        val appId: Int
            get() {
                return dataSettings.appId
            }

        val apiKey: String
            get() {
                return dataSettings.apiKey
            }

        val phenixUrl: String
            get() {
                return dataSettings.phenixUrl
            }

        internal val angularUrl: String
            get() {
                return dataSettings.angularUrl
            }

        val pressDataAppId: Int?
            get() {
                return dataSettings.pressDataAppId
            }

        private const val PREF_KEY_CURRENT_VERSION = "CURRENT_VERSION"

        private const val PREF_FILE = "AppSettingsPreferences"

        /**
         * Each access goes straight to SharedPreferences. The setter uses apply, which updates the
         * value in memory at once, so the next read sees it, while the write to disk happens in
         * the background.
         */
        internal var currentVersion: String?
            get() {
                val settings: SharedPreferences = appContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                return settings.getString(PREF_KEY_CURRENT_VERSION, null)
            }
            private set(value) {
                appContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().putString(PREF_KEY_CURRENT_VERSION, value).apply()
            }

        fun extractWebsiteVersionFromUrl(url: String) {
            val regex = Regex("(\\d+)\\.(\\d+)\\.(\\d+)")
            if (!url.contains(angularUrl)) return

            // Example: with angularUrl A and url A + "1.4.2/main.js", the remainder is
            // "1.4.2/main.js" and the whole first match, "1.4.2", is stored. If nothing matches,
            // the stored version stays unchanged.
            val urlWithoutAngularUrl = url.replace(angularUrl, "")
            regex.find(urlWithoutAngularUrl)?.let {
                currentVersion = it.groupValues.first()
            }
        }

        fun websiteUrl(online: Boolean): String {
            // An angularUrl containing "192.168" is always returned as is, and the stored version
            // is ignored.
            return if (angularUrl.contains("192.168")) {
                angularUrl
            } else if (!online && currentVersion != null) {
                "$angularUrl$currentVersion/"
            } else {
                angularUrl
            }
        }

        fun serviceUrl(suffix: String = ""): String {
            // No separator is inserted: an appId of 7 with the suffix "/x" gives phenixUrl +
            // "7/x".
            return phenixUrl + appId.toString() + suffix
        }
    }
}
