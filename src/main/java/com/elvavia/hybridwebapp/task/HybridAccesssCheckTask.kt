/*
 * Checks on a background thread that both the website and the service answer, then reports one
 * Boolean to the callback. onPostExecute delivers it on the UI thread. Each probe is a GET with
 * one-second connect and read timeouts that counts as online only on HTTP 200. Any exception makes
 * the probe return false.
 */
package com.elvavia.hybridwebapp.task

import android.os.AsyncTask
import android.util.Log
import com.elvavia.hybridwebapp.AppSetting
import java.net.HttpURLConnection
import java.net.URL

internal class HybridAccesssCheckTask(private val callback: InternetAccessCallback) : AsyncTask<Void, Void, Boolean>() {

    override fun doInBackground(vararg params: Void?): Boolean {
        // The service is only probed if the website check passes.
        return testAngularWebsite() && testFidjiService()
    }

    override fun onPostExecute(isOnline: Boolean) {
        super.onPostExecute(isOnline)
        callback.onInternetAccessChecked(isOnline)
    }

    internal fun testAngularWebsite() : Boolean {
        val url = AppSetting.websiteUrl(true)
        return testURL(url)
    }

    internal fun testFidjiService() : Boolean {
        val url = AppSetting.serviceUrl("/info")
        return testURL(url)
    }

    private fun testURL(url : String) : Boolean {
        val parsedUrl = URL(url)
        val urlConnection = parsedUrl.openConnection() as HttpURLConnection

        // Caches are turned off so that an earlier stored response cannot make the server look
        // reachable.
        urlConnection.useCaches = false
        urlConnection.defaultUseCaches = false
        urlConnection.connectTimeout = 1000
        urlConnection.readTimeout = 1000
        urlConnection.requestMethod = "GET"
        try {
            urlConnection.connect()
            Log.d("test url $parsedUrl", urlConnection.responseCode.toString())
            // Any status other than 200 falls through to false, even other 2xx codes such as 204.
            if(urlConnection.responseCode == HttpURLConnection.HTTP_OK) return true
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            urlConnection.disconnect()
        }
        return false
    }
}
