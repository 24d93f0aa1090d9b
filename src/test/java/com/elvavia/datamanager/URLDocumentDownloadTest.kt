package com.elvavia.datamanager

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
 * A document downloaded by URL through the catalog: progress, local move, saved catalog.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class URLDocumentDownloadTest {
    private lateinit var server: HttpServer
    private val content = ByteArray(50_000) { (it % 251).toByte() }

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/file.pdf") { exchange ->
            exchange.sendResponseHeaders(200, content.size.toLong())
            exchange.responseBody.use { it.write(content) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun downloadedDocumentBecomesLocalAndIsSaved() {
        val context = RuntimeEnvironment.getApplication()
        val folder = File(context.filesDir, "docs").apply { mkdirs() }
        Document.documentsFolderRootPath = folder.toURI().toURL().toString().trimEnd('/')
        val catalog = CatalogManager("test", context)
        val states = mutableListOf<Float>()
        catalog.addObserver(Observer { _, doc -> synchronized(states) { states.add((doc as Document).statusValue) } })

        val document = catalog.urlDocumentWith(42, JSONObject().put("title", "A"), true)!!
        assertTrue(document.downloadURL(URL("http://127.0.0.1:${server.address.port}/file.pdf"), "pdf"))
        waitFor { document.statusValue == 2F }

        assertEquals(2F, document.statusValue)
        assertEquals(document, catalog.local.single())
        assertTrue(catalog.inDownloading.isEmpty())
        assertTrue(content.contentEquals(File(document.filePath!!.toURI()).readBytes()))
        synchronized(states) { assertEquals(2F, states.last()) }

        val restored = CatalogManager("test", context)
        assertEquals(listOf(document), restored.local.toList())
        assertEquals(2.0, restored.getAlllMetadata().getJSONObject(0).getDouble("state"), 0.0)
    }
}
