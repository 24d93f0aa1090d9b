/*
 * Holds the app id, server URL and secret, plus a mutable store name and token.
 */
package com.elvavia.purchasemanager.models

import java.net.URL

class FidjiSetting(val appId: Int, val fidjiServerUrl: URL, val appSecret: String) {

    var store: String? = null
    var token: FidjiToken? = null

    fun fullFidjiUrl(): String {
        val urlAsString = fidjiServerUrl.toString()

        // Adds a slash only when one is missing: "x/" or "x" with appId 7 both yield "x/7".
        return if (urlAsString.endsWith("/")) "$fidjiServerUrl$appId" else "$fidjiServerUrl/$appId"
    }
}
