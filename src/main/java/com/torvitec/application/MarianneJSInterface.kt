/*
 * Bridge that lets the web page open the companion news app, or its store listing when the app
 * cannot be launched. It asks the package manager for a launch intent and checks that an activity
 * resolves it. Otherwise it tries a market: URI, and if no activity handles that, it falls back to
 * the web store page.
 */
package com.torvitec.application

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.JavascriptInterface
import com.elvavia.hybridwebapp.webkit.HybridJSInterface
import com.elvavia.hybridwebapp.webkit.HybridNativeInterface

class MarianneJSInterface : HybridJSInterface {
    constructor(nativeInterface: HybridNativeInterface) : super(nativeInterface)

    companion object {
        private var NEWS_APP_PACKAGE_NAME = "com.torvitec.actu"
    }

    /**
     * The annotation exposes this method to the page's JavaScript, which calls it on the WebView's
     * bridge thread, not the main thread.
     */
    @JavascriptInterface
    fun openNewsApp() {
        val packageManager = nativeInterface.activity.packageManager
        val launchIntent: Intent? = packageManager.getLaunchIntentForPackage(NEWS_APP_PACKAGE_NAME)

        // A null launch intent means the package is not installed or has no launcher activity, so
        // the store path is taken.
        val isIntentSafe: Boolean = if (launchIntent != null) {
            val activities: List<ResolveInfo> = packageManager.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY)
            activities.isNotEmpty()
        } else false

        if (isIntentSafe) {
            nativeInterface.activity.startActivity(launchIntent)
        } else {
            try {
                nativeInterface.activity.startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$NEWS_APP_PACKAGE_NAME")
                ))
            } catch (e: ActivityNotFoundException) { // Play Store doesn't exists on device
                nativeInterface.activity.startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$NEWS_APP_PACKAGE_NAME")
                ))
            }
        }
    }
}
