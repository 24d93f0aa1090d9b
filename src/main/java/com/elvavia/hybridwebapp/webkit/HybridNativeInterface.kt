/*
 * Lists what the JavaScript bridge needs from the hosting screen: toasts, navigation,
 * launch-screen and transition control, access to the catalog, reader and contexts, token
 * propagation, and running scripts in the web view. HybridJSInterface receives an implementation
 * and calls it both for page requests and to send results back through executeJS.
 */
package com.elvavia.hybridwebapp.webkit

import android.app.Activity
import android.content.Context
import com.elvavia.datamanager.CatalogManager
import com.elvavia.datamanager.DLYDocument
import com.elvavia.datamanager.Document
import com.elvavia.hybridwebapp.tools.HybridAppBonus
import com.elvavia.hybridwebapp.tools.HybridAppReader
import java.util.Observable

interface HybridNativeInterface {
    /**
     * HybridJSInterface sets this to true once the device information has been sent to the page.
     */
    var appInCache: Boolean
    fun toastMessage(messageId: Int)
    fun toastMessage(message: String)
    fun openExternalDial(number: String)
    fun openExternalMailer(url: String)
    fun showLaunchScreen()
    fun hideLaunchScreen()
    fun summaryView(summary: String)
    fun hybridAnimation(withType: HybridAnimationType, duration: Long, delay: Long)
    fun cancelHybridAnimation()
    fun prepareAnimation()
    fun openSettingsActivity()
    fun otherWebView(json: String)
    /**
     * The null defaults let the one- and two-argument nativeAction overloads report a missing
     * method with the same call.
     */
    fun nativeActionNotFound(action: String, data: String? = null, callback: String? = null)

    val context: Context
    val activity: Activity
    val currentActivity: Activity
    val catalogMgr: CatalogManager
    val bonus: HybridAppBonus
    val reader: HybridAppReader
    fun tokenChange(newToken: Token)
    val tokenChangeObservable: Observable
    fun additionalUrlInterception(): Map<String, (DLYDocument) -> URLResponse>

    fun executeJS(javascript: String)
    fun updateReadingState(document: Document, isReading: Boolean)
}
