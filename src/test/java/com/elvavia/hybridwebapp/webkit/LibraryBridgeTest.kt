/*
 * Drives the page's library and download calls through a fresh AppHost per test, feeding it
 * newline-joined lines and keeping every line it printed. received() pulls back, in order, the
 * string arguments the app passed to a named page function through generated JavaScript, undoing
 * their escaping. states() and catalogs() read from these the download states and catalog arrays
 * the page saw. Each test starts from cleared statics, and some point the host at a temporary copy
 * of the sample documents through a system property that is cleared afterwards.
 */
package com.elvavia.hybridwebapp.webkit

import android.content.Context
import android.os.Build
import com.elvavia.adeliverycore.JNICore
import com.elvavia.adeliverycore.OpeningResult
import com.elvavia.adeliverycore.stub.DeliveryCore
import com.elvavia.datamanager.CatalogManager
import com.elvavia.datamanager.Document
import com.elvavia.purchasemanager.FidjiStoreKit
import com.elvavia.purchasemanager.models.TokenMode
import com.torvitec.application.AppHost
import com.torvitec.application.BuildConfig
import java.io.File
import java.nio.file.Files
import java.util.Observer
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The library and download jobs as the page calls them (defineDeviceToken, libraryIssues,
 * tokenChange, documentMainAction and documentSecondAction), through the start command's host with
 * the stand-in server; `@101` is the sample document as the server lists it for the page.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new host is built by each page() call.
     */
    private lateinit var host: AppHost
    private lateinit var output: List<String>

    /** The downloaded archive, where the app keeps it. */
    private val archive get() = File(app.filesDir, "101.dly")

    /** A new process: the catalog and the documents folder, which the app keeps in statics. */
    @Before
    fun newProcess() {
        Document.documentsFolderRootPath = null
        CatalogManager::class.java.getDeclaredField("default_").apply { isAccessible = true }.set(null, null)
    }

    /** The start command with these page lines after its start; what it printed. */
    private fun page(vararg lines: String) {
        host = AppHost()
        // The lines are joined with a trailing newline so the last one is read too, and the output
        // is split back into lines.
        output = host.run(lines.joinToString("\n", postfix = "\n").byteInputStream()).lines()
        // A crash, or any printed line starting with "page: " or "host: ", fails the test.
        assertTrue(output.none { it.startsWith("the app crashed") || it.startsWith("page: ") || it.startsWith("host: ") })
    }

    /** What the page's function [name] received, in order (its string literal as JavaScript reads it). */
    private fun received(name: String) =
        output.mapNotNull { printed ->
            Regex("""js: window\.$name\.zone\.run\(\(\) => \{window\.$name\.componentFn\('(.*)'\);\}\);""")
                .matchEntire(printed)?.groupValues?.get(1)?.replace(Regex("""\\(.)"""), "$1")?.replace("@_#_@", "'")
        }

    private fun states() = received("updateDownloadState").map { JSONObject(it).getDouble("state") }
    /**
     * Each libraryCatalog argument is parsed as a JSON array.
     */
    private fun catalogs() = received("libraryCatalog").map { JSONArray(it) }

    @Test
    fun defineDeviceTokenSendsTheDeviceInformation() {
        // The site version kept from a visit of a versioned page.
        app.getSharedPreferences("AppSettingsPreferences", Context.MODE_PRIVATE).edit().putString("CURRENT_VERSION", "1.0.0").commit()

        page("defineDeviceToken")

        // The device information the page received, exactly once.
        val information = JSONObject(received("deviceApllicationInformation").single())
        // The device token is encrypted JSON holding the device id and signature; DeliveryCore
        // decrypts it here.
        val token = JSONObject(DeliveryCore.decryptJdly(information.getString("device_token")))
        assertEquals(JNICore.localDeviceId, token.getString("id"))
        assertEquals(JNICore.getDeviceSignature(), token.getString("sgn"))
        assertEquals(Build.MODEL, information.getString("device_description"))
        assertEquals("Android ${Build.VERSION.RELEASE}", information.getString("device_os"))
        assertEquals(361, information.getInt("app_id"))
        assertEquals("YOUR_API_KEY", information.getString("api_key"))
        assertEquals(host.server.url, information.getString("api_url"))
        assertEquals("${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", information.getString("app_version"))
        // angular_version is the version stored in preferences before the run.
        assertEquals("1.0.0", information.getString("angular_version"))
        // Sending the information also sets the appInCache flag.
        assertTrue(app.getSharedPreferences("HybridData", Context.MODE_PRIVATE).getBoolean("appInCache", false))
    }

    @Test
    fun libraryIssuesSendsTheCatalogAndAgainWhenItChanges() {
        page(TOKEN, "libraryIssues", "documentMainAction @101")

        val catalogs = catalogs()
        // The first catalog is sent before any download, and is empty.
        assertEquals(0, catalogs.first().length())
        // More than two catalogs: later ones were sent as the download changed the document.
        assertTrue(catalogs.size > 2)
        val document = catalogs.last().getJSONObject(0)
        assertEquals(101, document.getInt("issue_id"))
        // The last catalog lists the issue with state 2, the downloaded value.
        assertEquals(2.0, document.getDouble("state"), 0.0)
    }

    @Test
    fun tokenIsKeptAndACallMissingAFieldChangesNothing() {
        // In order: a download with no token, a full token, a token call without storeSelected,
        // then another download.
        page("documentMainAction @101",
            """tokenChange {"token":"user-token","isAuthentified":true,"storeSelected":{"id":5,"label":"Boutique"}}""",
            """tokenChange {"token":"other-token","isAuthentified":false}""",
            "documentMainAction @101")

        // Without a token nothing started.
        assertFalse(output.takeWhile { !it.startsWith("> tokenChange") }.any { it.contains("updateDownloadState") })
        val setting = FidjiStoreKit.setting!!
        // The first token, its mode and store id 5 stay; the call missing storeSelected changed
        // none of them.
        assertEquals(listOf("user-token", TokenMode.SYNCHRONIZED, "5"), listOf(setting.token!!.value, setting.token!!.mode, setting.store))
        // The stand-in server hands a user-mode download only to a request with the user's token.
        assertEquals(2.0, states().last(), 0.0)
    }

    @Test
    fun documentMainActionDownloadsTheDocumentAndItsCover() {
        page(TOKEN, "documentMainAction @101", "request local://getcover/kiosk/issue-id/101")

        val states = states()
        // The first state is a progress value below 2, the states never decrease, and they end at
        // 2.
        assertTrue(states.first() < 2.0)
        assertEquals(states.sorted(), states)
        assertEquals(2.0, states.last(), 0.0)
        // The server counted exactly one ojd call for this download.
        assertEquals(1, host.server.ojdCount)
        // The DRM block was applied: the archive opens.
        val handle = JNICore.openArchive(archive.path, JNICore.DlyArchiveOpenType.FULL)
        assertEquals(OpeningResult.DOCOPEN_OK.value, JNICore.openResult(handle))
        JNICore.closeArchive(handle)
        // The cover from the sample documents is stored as 101.jpg in the files dir.
        val cover = File("stubs/sample/101/cover.jpg").readBytes()
        assertTrue(cover.contentEquals(File(app.filesDir, "101.jpg").readBytes()))
        // The local cover request is answered with exactly as many bytes as the cover.
        assertTrue(output.any { it.startsWith("request local://getcover/kiosk/issue-id/101: ") && it.endsWith(" image/png ${cover.size} bytes") })
    }

    @Test
    fun quotesInTheMetadataReachThePageWhole() {
        // A temporary copy of the sample, so that its metadata can be rewritten.
        val documents = Files.createTempDirectory("documents").toFile()
        File("stubs/sample/101").copyRecursively(File(documents, "101"))
        // The publication title holds escaped double quotes.
        File(documents, "101/metadata.json").writeText("""{"publication_title":"The \"Weekly\"","issues_data":[{"issue_title":"12"}]}""")
        // Points the host at the copy; the finally block clears the property so later tests see
        // the stock sample.
        System.setProperty("host.documents", documents.path)
        try {
            page(TOKEN, "documentMainAction @101")
        } finally {
            System.clearProperty("host.documents")
            documents.deleteRecursively()
        }

        // After unescaping, the title arrives with its quotes intact.
        assertEquals("The \"Weekly\"", JSONObject(received("updateDownloadState").last()).getString("publication_title"))
    }

    @Test
    fun failedDownloadReachesThePageWithItsToast() {
        // The server refuses the download info to a request without a token.
        page("""tokenChange {"token":"","isAuthentified":false,"storeSelected":{"id":3,"label":"Kiosque"}}""", "documentMainAction @101")

        // The last state is -1, the failed value.
        assertEquals(-1.0, states().last(), 0.0)
        assertTrue(output.any { it.startsWith("toast: ") && it.contains("The download failed.") })
    }

    @Test
    fun eitherActionWhileTheDocumentDownloadsCancelsIt() {
        // A larger document on a slow line, so that the download still runs at the next line.
        val documents = Files.createTempDirectory("documents").toFile()
        File("stubs/sample/101").copyRecursively(File(documents, "101"))
        // A one-megabyte random thumbnail makes the document larger; the fixed seed gives the same
        // bytes on every run.
        File(documents, "101/thumbnails/9.jpg").writeBytes(Random(1).nextBytes(1_000_000))
        // Slows each progress update by 20 ms while the state lies between 0.01 and 0.99.
        CatalogManager.getDefault(app).addObserver(Observer { _, document ->
            if ((document as Document).statusValue in 0.01F..0.99F) Thread.sleep(20)
        })
        System.setProperty("host.documents", documents.path)
        try {
            // Two downloads are started, each followed by a second action on the same document
            // while it runs; libraryIssues then asks for the catalog.
            page(TOKEN, "&documentMainAction @101", "documentMainAction @101", "&documentMainAction @101", "documentSecondAction @101", "libraryIssues")
        } finally {
            System.clearProperty("host.documents")
            documents.deleteRecursively()
        }

        // A cancel shows up as a progress state followed directly by 0; e.g. 0.4 then 0.0 counts
        // once.
        val cancels = states().zipWithNext().count { (before, after) -> before in 0.01..0.99 && after == 0.0 }
        assertEquals(2, cancels)
        assertEquals(0.0, states().last(), 0.0)
        assertFalse(archive.exists())
        // The final catalog is empty: nothing from the cancelled downloads stays.
        assertEquals(0, catalogs().last().length())
    }

    @Test
    fun documentSecondActionDeletesTheReadableDocument() {
        page(TOKEN, "documentMainAction @101", "documentSecondAction @101")

        // Deleting after a full download moves the state from 2 to 0.
        assertEquals(listOf(2.0, 0.0), states().takeLast(2))
        assertFalse(archive.exists())
        assertEquals(0, catalogs().last().length())
        // A catalog manager named "default", reloaded from storage, holds no local document.
        assertTrue(CatalogManager("default", app).local.isEmpty())
    }

    private companion object {
        /**
         * An anonymous token with store 3, for tests whose download must be allowed.
         */
        const val TOKEN = """tokenChange {"token":"anonymous-token","isAuthentified":false,"storeSelected":{"id":3,"label":"Kiosque"}}"""
    }
}
