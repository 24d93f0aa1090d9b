/*
 * Read-only values, where only pressDataAppId is nullable and may be absent.
 */
package com.elvavia.hybridwebapp

/**
 * The app's API information, given to [AppSetting.applySettings].
 */
interface DataSetting {
    val appId: Int
    val apiKey: String
    val phenixUrl: String
    val angularUrl: String
    val pressDataAppId: Int?
}
