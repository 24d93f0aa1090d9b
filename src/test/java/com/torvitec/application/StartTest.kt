package com.torvitec.application

import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.DataSetting
import com.elvavia.hybridwebapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.StandInServer
import java.io.File

/**
 * The start: the Application from the manifest and the launcher activity come up, and the
 * connectivity check against the stand-in server decides between the website and the offline page.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        // The path is relative, so it is resolved against the working directory the tests run in.
        server = StandInServer.start(File("stubs/sample"))
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** The app's own settings with the two server URLs changed, as the settings screen applies them. */
    private fun pointAppAt(angularUrl: String, phenixUrl: String) {
        val app = RuntimeEnvironment.getApplication() as MarianneApplication
        // Only the two URLs change; the other values are copied from the running application, so
        // they stay as they were.
        AppSetting.applySettings(app, object : DataSetting {
            override val appId = app.appId
            override val apiKey = app.apiKey
            override val phenixUrl = phenixUrl
            override val angularUrl = angularUrl
            override val pressDataAppId = app.pressDataAppId
        })
    }

    /** Starts MainActivity and waits for its connectivity check to load a page. */
    private fun start(): Pair<MainActivity, String> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val webView = controller.get().findViewById<WebView>(R.id.webView)
        // The page loads, as a WebView engine reports it.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        // The WebView is set to report successful loads before these lifecycle steps run, so any
        // load they trigger gets the client callbacks.
        controller.start().postCreate(null).resume().visible()
        // lastLoadedUrl is set only once posted work runs. The loop therefore sleeps 20 ms and
        // drains the main looper each turn, for up to ten seconds, after which the URL may still
        // be null.
        val end = System.currentTimeMillis() + 10_000
        while (shadowOf(webView).lastLoadedUrl == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A final drain lets work posted by the load run before the caller asserts on views.
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get() to shadowOf(webView).lastLoadedUrl
    }

    @Test
    fun startsOnTheWebsiteWhenTheServersAnswer() {
        pointAppAt(server.websiteUrl, server.url)

        val (activity, url) = start()

        assertEquals(server.websiteUrl, url)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.launchScreen).visibility)
    }

    @Test
    fun startsOnTheOfflinePageWhenTheServersDoNotAnswer() {
        // Both URLs point at the missing/ path, so the server stays up while the check finds no
        // answer.
        pointAppAt(server.url + "missing/", server.url + "missing/")

        val (_, url) = start()

        assertEquals("file:///android_asset/offline_without_cache/index.html", url)
    }
}
