/*
 * Runs a catalog's URL downloads against a local HTTP server on a free loopback port, which serves
 * one fixed-size file and one that trickles out slowly. Each test builds a document from the
 * catalog and starts downloadURL. It then polls statusValue until the value settles, and checks
 * the document's file, the catalog's local and inDownloading sets, and what observers and crash
 * loggers saw. Order matters in setup: the server must be running before url() reads its port, and
 * the documents root must be set before the catalog is built.
 */
package com.elvavia.datamanager

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.elvavia.documentdownloader.DownloaderError.DocumentDownloaderError
import com.elvavia.logger.CrashLoggerInterface
import com.elvavia.logger.Logger
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.Observer

/**
 * Documents downloaded by URL through the catalog: progress, local move, saved catalog, server
 * errors and cancel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class URLDocumentDownloadTest {
    private lateinit var server: HttpServer
    /**
     * 50,000 bytes of a repeating pattern, served once by /file.pdf and a hundred times by
     * /slow.pdf, so that the saved file can be compared byte for byte.
     */
    private val content = ByteArray(50_000) { (it % 251).toByte() }

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port; url() reads it back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/file.pdf") { exchange ->
            exchange.sendResponseHeaders(200, content.size.toLong())
            exchange.responseBody.use { it.write(content) }
        }
        server.createContext("/slow.pdf") { exchange ->
            exchange.sendResponseHeaders(200, content.size * 100L)
            exchange.responseBody.use { out ->
                repeat(100) { out.write(content); out.flush(); Thread.sleep(50) }
            }
        }
        server.start()
        val context = RuntimeEnvironment.getApplication()
        // Points every Document at a folder under the app's files dir, as a URI string without a
        // trailing slash; this has to happen before the catalog below is built.
        Document.documentsFolderRootPath = File(context.filesDir, "docs").apply { mkdirs() }.toURI().toString().trimEnd('/')
        catalog = CatalogManager("test", context)
    }

    @After
    fun stopServer() {
        // Drops loggers a test added, so they don't record the next test's downloads.
        Logger.crashloggers.clear()
        server.stop(0)
    }

    private lateinit var catalog: CatalogManager

    private fun url(path: String) = URL("http://127.0.0.1:${server.address.port}/$path")

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 20 ms for up to ten seconds and returns quietly on timeout, so the
        // assertions after it report whatever state was reached.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun downloadedDocumentBecomesLocalAndIsSaved() {
        val states = mutableListOf<Float>()
        // Observer callbacks come from the download thread, hence the lock around the list.
        catalog.addObserver(Observer { _, doc -> synchronized(states) { states.add((doc as Document).statusValue) } })
        val tables = mutableListOf<String>()
        Logger.add(object : CrashLoggerInterface {
            // Records each defined key with its value, e.g. "IN_DOWNLOADING={}" once the download
            // has left the set.
            override fun define(context: String, key: String) { synchronized(tables) { tables.add("$key=$context") } }
            override fun log(level: Int, message: String) {}
            override fun send(exception: Exception) {}
        })

        val document = catalog.urlDocumentWith(42, JSONObject().put("title", "A"), true)!!
        assertTrue(document.downloadURL(url("file.pdf"), "pdf"))
        waitFor { document.statusValue == 2F }

        assertEquals(2F, document.statusValue)
        assertEquals(document, catalog.local.single())
        assertTrue(catalog.inDownloading.isEmpty())
        assertTrue(content.contentEquals(File(document.filePath!!.toURI()).readBytes()))
        synchronized(states) { assertEquals(2F, states.last()) }
        // The in-downloading key is defined twice: with the file marked as downloading when the
        // download starts, and empty when it ends.
        synchronized(tables) { assertEquals(listOf("IN_DOWNLOADING={file.pdf=DWL_FILE}", "IN_DOWNLOADING={}"), tables) }

        // A second manager with the same name reads back what the first saved, so the finished
        // document must have been persisted with state 2.
        val restored = CatalogManager("test", RuntimeEnvironment.getApplication())
        assertEquals(listOf(document), restored.local.toList())
        assertEquals(2.0, restored.getAllMetadata().getJSONObject(0).getDouble("state"), 0.0)
    }

    @Test
    fun serverErrorFailsTheDocumentUntilCancelled() {
        val document = catalog.urlDocumentWith(7, JSONObject(), true)!!
        assertTrue(document.downloadURL(url("missing.pdf"), "pdf"))
        // The server has no context for this path and answers 404, so the download ends in state
        // -1.
        waitFor { document.statusValue == -1F }

        val error = document.downloader!!.error!!
        assertEquals(DocumentDownloaderError.SERVER_CODE_ERROR, error.downloaderErrorCode())
        assertEquals(404, error.httpError())
        assertFalse(File(document.filePath!!.toURI()).exists())
        // Cancelling a failed download resets it to 0 and drops its downloader at once, with no
        // waiting.
        assertTrue(document.cancelDownload())
        assertEquals(0F, document.statusValue)
        assertNull(document.downloader)
        assertTrue(catalog.inDownloading.isEmpty())
    }

    @Test
    fun cancelStopsTheDownloadAndRemovesThePartialFile() {
        val document = catalog.urlDocumentWith(8, JSONObject(), true)!!
        assertTrue(document.downloadURL(url("slow.pdf"), "pdf"))
        // Waits for the first progress, so the cancel below hits a running transfer.
        waitFor { document.statusValue > 0F }

        assertTrue(document.cancelDownload())
        // Unlike the failed case, a running transfer stops asynchronously, so the test waits for
        // the downloader to go.
        waitFor { document.downloader == null }
        assertEquals(0F, document.statusValue)
        assertFalse(File(document.filePath!!.toURI()).exists())
        assertTrue(catalog.inDownloading.isEmpty() && catalog.local.isEmpty())
    }
}
