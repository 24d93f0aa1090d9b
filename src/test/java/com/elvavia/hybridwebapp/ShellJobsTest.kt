/*
 * Drives the whole app through AppHost. run() feeds host.run a script of text lines, and runs any
 * function found in the script when the host asks for more input, so a test can act on the front
 * activity between two lines. The host answers with one report per line, split on "\n> ". Its own
 * start steps are dropped from these reports, so reports[i] belongs to the i-th string in the
 * script. Tests then check the front activity, its views, intents sent outside the app, and the
 * loggers and SDK settings the app configured at start.
 */
package com.elvavia.hybridwebapp

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.elvavia.adeliverycore.JNICore
import com.elvavia.datamanager.CatalogManager
import com.elvavia.datamanager.Document
import com.elvavia.hybridwebapp.tools.HybridAppGeneriqueTest
import com.elvavia.pdfreader.ReaderActivity
import com.elvavia.purchasemanager.FidjiStoreKit
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.onesignal.OneSignal
import com.torvitec.application.AppHost
import com.torvitec.application.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.piwik.sdk.Piwik
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.InputStream

/**
 * The shell's own jobs through the start command's host and the stand-in server, as the page and
 * the user drive them: start, settings screen, other web screens, animations, news app, unknown
 * actions, links, the settings self-check and analytics.
 */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AppHost()
    /**
     * The host's current front activity; this throws if none is shown.
     */
    private val front: Activity get() = host.front!!

    /**
     * The start command with these lines after its start; a function among them acts on the app
     * when the host asks for the next line. The host's report of each line, in order.
     */
    private fun run(vararg script: Any): List<String> {
        // Strings and functions in script order; each is taken once from the front.
        val steps = ArrayDeque(script.toList())
        var line = ByteArray(0)
        var at = 0
        val input = object : InputStream() {
            override fun read(): Int {
                // Loops while the current line is used up: a string becomes the next line with its
                // newline, while a function runs and the loop goes on, so functions consume no
                // input.
                while (at == line.size) {
                    // Returns end of stream once the script is exhausted, which ends the host's
                    // run.
                    val next = steps.removeFirstOrNull() ?: return -1
                    @Suppress("UNCHECKED_CAST")
                    if (next is String) line = "$next\n".toByteArray().also { at = 0 } else (next as () -> Unit)()
                }
                // Masks to 0..255 because read() must not return a negative byte; e.g. byte -61
                // becomes 195.
                return line[at++].toInt() and 0xFF
            }
        }
        // The host's own start steps first: launch, the settings screen, apply.
        return host.run(input).split("\n> ").drop(4)
    }

    /**
     * Generic lookup on the front activity; the caller's type parameter picks the view class.
     */
    private fun <T : View> view(id: Int): T = front.findViewById(id)

    @Test
    fun startRunsTheApplicationStepsAndShowsTheLaunchScreenWhileChecking() {
        // The app's start already ran with the host, so the push SDK holds the application
        // context, in-focus notifications and the device id.
        assertSame(app, OneSignal.appContext)
        assertEquals(OneSignal.OSInFocusDisplayOption.Notification, OneSignal.inFocusDisplayType)
        assertTrue(OneSignal.unsubscribeWhenNotificationsAreDisabled)
        assertEquals(JNICore.localDeviceId, OneSignal.externalUserId)
        // The store kit URL is composed from the service address and app id 361.
        assertEquals("https://webapp.example/api/v1/app/361", FidjiStoreKit.setting!!.fullFidjiUrl())
        // The old files were removed once: a file written since stays at the next start.
        val file = File(app.applicationInfo.dataDir, "old").apply { writeText("old") }
        // While the retro-compatibility preference still holds its flag, a further start leaves
        // the file alone.
        app.onCreate()
        assertTrue(file.exists())
        // Clearing that preference makes the next onCreate treat the cleanup as not yet done, so
        // it deletes the file.
        app.getSharedPreferences("RETROCOMPATIBILITY", Context.MODE_PRIVATE).edit().clear().commit()
        app.onCreate()
        assertFalse(file.exists())
        // A freshly set-up main activity shows its launch screen while its check runs.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.launchScreen).visibility)
    }

    @Test
    fun settingsScreenChecksAppliesCancelsAndCrashesOnPurpose() {
        // Snapshots taken by the script's functions: front activities and the launch screen's
        // visibility, in order.
        val seen = ArrayList<Any>()
        // Report indexes: 0 opens settings, 1 applies empty fields, 2 cancels, 3 reopens, 4
        // applies unchanged, 5 reopens, 6 applies a new website, 7 reopens, 8 presses the crash
        // button.
        val reports = run("goToNativeView settings",
            { view<EditText>(R.id.angularUrl).setText(""); view<EditText>(R.id.phenixUrl).setText("") }, "click applyButton",
            "click cancelButton", { seen += front },
            "goToNativeView settings", "click applyButton", { seen += front; seen += view<View>(R.id.launchScreen).visibility },
            "goToNativeView settings", { view<EditText>(R.id.angularUrl).setText(host.server.websiteUrl + "v2/") }, "click applyButton",
            { seen += front },
            "goToNativeView settings", "click testCrashButton")

        // The screen opens filled with the current website and service addresses.
        assertTrue(reports[0].contains("screen: angularUrl: \"${host.server.websiteUrl}\" | phenixUrl: \"${host.server.url}\""))
        val error = "\"\" (error: ${app.getString(R.string.emptyField)})"
        // Both empty fields are refused with the emptyField message, and the settings screen stays
        // in front.
        assertTrue(reports[1].contains("angularUrl: $error | phenixUrl: $error"))
        assertTrue(reports[1].contains("front: com.elvavia.hybridwebapp.activity.SettingsActivity"))
        // Cancel and an unchanged apply close the screen on the same main activity, its page there.
        assertTrue(seen[0] is MainActivity)
        assertSame(seen[0], seen[1])
        // seen[2] is the launch screen's visibility after the unchanged apply: gone.
        assertEquals(View.GONE, seen[2])
        // A changed URL: a new main activity on the new website, the store kit on the same service.
        assertNotSame(seen[0], seen[3])
        // Report 6 shows the new main activity's web view on the changed website.
        assertTrue(reports[6].contains("webView: ${host.server.websiteUrl}v2/"))
        assertEquals(host.server.websiteUrl + "v2/", AppSetting.angularUrl)
        // The service address is unchanged, so the store kit address still ends with 361.
        assertEquals(host.server.url + "361", FidjiStoreKit.setting!!.fullFidjiUrl())
        // The crash button throws on purpose, and the host reports it as a crash.
        assertTrue(reports[8].contains("the app crashed: com.elvavia.hybridwebapp.activity.CrashTest"))
    }

    @Test
    fun otherWebScreenAndSummaryOpenFromThePage() {
        // Report indexes: 0 the other web screen, 1 back, 2 the summary with both ids, 3 back, 4
        // the summary with puc alone.
        val reports = run("goToNativeView {\"url\":\"https://other.example/page\"}", "back",
            "documentSummaryAction {\"puc\":12,\"issue_id\":101}", "back", "documentSummaryAction {\"puc\":12}")

        assertTrue(reports[0].contains("front: com.elvavia.hybridwebapp.activity.OtherWebActivity {URL_TO_LOAD=https://other.example/page}"))
        assertTrue(reports[0].contains("webView: https://other.example/page"))
        assertTrue(reports[2].contains("front: com.elvavia.hybridwebapp.activity.SummaryActivity {DOC_ID=101, PUC=12}"))
        // The summary page address ends with puc 12 and issue id 101.
        assertTrue(reports[2].contains("webView: https://delivery.example/services/fidji/361/anonymous/webview/toc-basic/12/101"))
        // Without both, the summary screen closes at once.
        assertEquals("front: com.torvitec.application.MainActivity", reports[4].lines()[1])
        // No page line is reported, since the summary screen never loaded one.
        assertFalse(reports[4].contains("page: "))
    }

    @Test
    fun hybribAnimationMovesTheScreenshotOfThePage() {
        val states = ArrayList<String>()
        // Records x as a fraction of the width together with alpha; e.g. "-1.0 1.0" is an opaque
        // shot moved one full width to the left.
        val shot = { view<ImageView>(R.id.screenShotView).run { states += "${x / width} $alpha" } }
        val actions = listOf("push", "modal", "dismiss", "pop", "cancel", "unknown")
        // Each action follows a prepare, and the screenshot is sampled after both.
        run(*actions.flatMap { action ->
            listOf("hybribAnimation {\"action\":\"prepare\"}", shot, "hybribAnimation {\"action\":\"$action\",\"duration\":100}", shot)
        }.toTypedArray())

        // After push, modal and dismiss the shot sits one width to the left; pop and cancel leave
        // it in place but transparent; an unknown action leaves it as prepared.
        val moved = mapOf("push" to "-1.0 1.0", "modal" to "-1.0 1.0", "dismiss" to "-1.0 1.0", "pop" to "0.0 0.0", "cancel" to "0.0 0.0", "unknown" to "0.0 1.0")
        assertEquals(actions.flatMap { listOf("0.0 1.0", moved[it]) }, states)
        // The screenshot is a bitmap of the page's size, and is the last child of its parent so it
        // draws over the page.
        val screenShot = view<ImageView>(R.id.screenShotView)
        val page = view<View>(R.id.container)
        (screenShot.drawable as BitmapDrawable).bitmap.run { assertEquals(page.width to page.height, width to height) }
        (screenShot.parent as ViewGroup).run { assertSame(screenShot, getChildAt(childCount - 1)) }
    }

    @Test
    fun openNewsAppOpensTheAppElseItsStorePageElseItsWebPage() {
        // Makes startActivity fail for intents that no installed activity resolves, so each
        // fallback is used only when the richer target is missing.
        shadowOf(app).checkActivities(true)
        // Registers an activity for the package under the filter, so matching intents resolve to
        // it.
        fun install(packageName: String, filter: IntentFilter) = ComponentName(packageName, "$packageName.Main").let {
            shadowOf(app.packageManager).addActivityIfNotPresent(it)
            shadowOf(app.packageManager).addIntentFilterForActivity(it, filter)
        }
        fun viewing(scheme: String) = IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) }
        // At first only a browser for https exists, so openNewsApp falls back to the web page.
        install("browser.example", viewing("https"))
        // Reports: 0 with the browser only, 1 after a market-scheme store is installed, 2 after
        // the news app itself is installed, reached through nativeAction.
        val reports = run("openNewsApp", { install("store.example", viewing("market")) }, "openNewsApp",
            { install("com.torvitec.actu", IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }) }, "nativeAction openNewsApp")

        assertTrue(reports[0].contains("intent outside the app: android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.torvitec.actu"))
        assertTrue(reports[1].contains("intent outside the app: android.intent.action.VIEW market://details?id=com.torvitec.actu"))
        assertTrue(reports[2].contains("intent outside the app: android.intent.action.MAIN"))
    }

    @Test
    fun unknownActionIsIgnoredAndMailAndPhoneLinksLeaveTheApp() {
        // An unknown nativeAction name, once bare and once with an argument and a callback.
        val reports = run("nativeAction unknownAction", "nativeAction unknownAction {} callback",
            "link mailto:desk@news.example?subject=Hello&body=Text&cc=copy@news.example", "link tel:+33100000000")

        // Nothing happens: no dialog outside the sampler app, no error in the page.
        reports.take(2).forEach { assertEquals(listOf("front: com.torvitec.application.MainActivity"), it.lines().drop(1).filter { l -> l.isNotEmpty() && !l.startsWith("screen: ") }) }
        // The mailto link becomes a SEND intent whose recipient, cc, subject and body come from
        // its address and query.
        assertTrue(reports[2].contains("intent outside the app: android.intent.action.SEND  message/rfc822 {android.intent.extra.CC=[copy@news.example], " +
                "android.intent.extra.EMAIL=[desk@news.example], android.intent.extra.SUBJECT=Hello, android.intent.extra.TEXT=Text}"))
        // A tel link opens as a plain VIEW intent.
        assertTrue(reports[3].contains("intent outside the app: android.intent.action.VIEW tel:+33100000000"))
    }

    @Test
    fun readerOpenedAtAPageKeepsTheUsersPageWhenItResumes() {
        // Resets the statics, so this run gets a fresh catalog and documents folder.
        Document.documentsFolderRootPath = null
        // Reflection clears the cached default catalog, so getDefault builds a new one.
        CatalogManager::class.java.getDeclaredField("default_").apply { isAccessible = true }.set(null, null)
        val pages = ArrayList<Int>()
        // Reads the PDF fragment's zero-based page index, so page 2 reads as 1.
        val page = { pages += (front as ReaderActivity).fragpdf.pspdffragment.pageIndex }

        // Opened at page 2, the user goes to page 4, to its bonus list and back.
        run("tokenChange {\"token\":\"anonymous-token\",\"isAuthentified\":false,\"storeSelected\":{\"id\":3,\"label\":\"Kiosque\"}}",
            "documentMainAction @101", { (front as MainActivity).reader.read(CatalogManager.getDefault(app).documentWith(101)!!, pageNum = 2) },
            "libraryIssues", "click button2", page, "seek seekBar 100", "click btn_remote", "back", page)

        // Opened at index 1, the reader returns after the bonus list round trip to index 3, the
        // page the user moved to, and not to the opening page.
        assertEquals(listOf(1, 3), pages)
    }

    @Test
    fun selfCheckTestsTheConfiguredServers() {
        // One list per allTest run, holding a pass flag and a message for each check.
        val results = ArrayList<List<Pair<Boolean, String>>>()
        // This runs inside the script, so the host's server is still up.
        run({ results += HybridAppGeneriqueTest().allTest() })
        // The stand-in server has stopped with the host.
        results += HybridAppGeneriqueTest().allTest()

        // All three checks pass while the server runs.
        assertEquals(List(3) { true to "" }, results[0])
        // Once it has stopped, the first check still passes, while the service info address and
        // the website fail, each named in its message.
        assertEquals(listOf(true to "", false to "URL TEST FAIL : ${host.server.url}361/info", false to "URL TEST FAIL : ${host.server.websiteUrl}"), results[1])
    }

    @Test
    fun downloadsReachTheMatomoAndCrashlyticsLoggers() {
        // A new process: the catalog and the documents folder, which the app keeps in statics.
        Document.documentsFolderRootPath = null
        CatalogManager::class.java.getDeclaredField("default_").apply { isAccessible = true }.set(null, null)
        val crashlytics = FirebaseCrashlytics.getInstance()
        // The count of Crashlytics logs before the run, so that only this run's logs are examined.
        val logs = crashlytics.logs.size

        // Refused without a token; the failed download cleared, then downloaded with one.
        run("tokenChange {\"token\":\"\",\"isAuthentified\":false,\"storeSelected\":{\"id\":3,\"label\":\"Kiosque\"}}", "documentMainAction @101",
            "tokenChange {\"token\":\"anonymous-token\",\"isAuthentified\":false,\"storeSelected\":{\"id\":3,\"label\":\"Kiosque\"}}",
            "documentMainAction @101", "documentMainAction @101")

        // The tracker of this run's logger (each main activity adds its own).
        val tracker = Piwik.getInstance(app).trackers.last()
        // Kiosk events reduced to action, name and value.
        val events = tracker.events.filter { it.category == "kiosk" }.map { listOf(it.action, it.name, it.value) }
        val download = "download_phenix++101"
        // Without a token the download is launched and fails with HTTP 401; with one it is
        // launched again and succeeds, its success logged under a longer action name.
        assertEquals(listOf(listOf(download, "launched", null), listOf(download, "errorMsg", 401f), listOf(download, "launched", null),
            listOf("$download++501", "success", null)), events)
        // The tracker is configured with site id 42.
        assertEquals(42, tracker.config.siteId)
        // The failed download carried no exception, so only a text log reaches Crashlytics.
        assertTrue(crashlytics.logs.drop(logs).contains("Downloader state in error but no exception object"))
        // The in-downloading key ends empty.
        assertEquals("{}", crashlytics.customKeys["IN_DOWNLOADING"])
    }
}
