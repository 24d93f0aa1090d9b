/*
 * Tests DLY downloads end to end against StandInServer through a relay HttpServer that the test
 * controls, so each test can change request bodies, the Content-MD5 header or cover answers.
 * download() starts a document's download through the relay and polls its status until it reaches
 * -1, 2 or a 10 s limit. A failed download must report the expected error code and must leave no
 * file behind. The remaining tests cover fetching a cover again after it was cut off, releasing
 * the DRM lock after an observer throws, document equality and how the device id is generated.
 */
package com.elvavia.datamanager

import android.app.Application
import com.elvavia.adeliverycore.JNICore
import com.elvavia.adeliverycore.stub.DeliveryCore
import com.elvavia.documentdownloader.DlyDownloader
import com.elvavia.documentdownloader.DocumentDownloader
import com.elvavia.documentdownloader.DownloaderError.DocumentDownloaderError
import com.elvavia.hybridwebapp.extend.downloadCover
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stub.server.StandInServer

/**
 * The error paths of DLY downloads, with DLYDocument and DlyDownloader as the app's
 * DataManager_extend.kt calls them, against the stand-in server: bad or missing MD5, refused DRM
 * block, refused download info, a failing state observer, a cover cut off; and the device id the
 * DRM step rests on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DLYDocumentDownloadTest {
    private lateinit var server: StandInServer
    private lateinit var relay: HttpServer
    private lateinit var catalog: CatalogManager

    /** Changes the app's request body on its way to the server, by path. */
    private var changeRequest: (String, ByteArray) -> ByteArray = { _, body -> body }
    /** Changes the Content-MD5 of the server's answer on its way to the app (null drops it). */
    private var changeMd5: (String) -> String? = { it }
    /** Cuts the cover answers off halfway. */
    private var cutCover = false

    @Before
    fun start() {
        server = StandInServer.start(File("stubs/sample"))
        relay = startRelay()
        val context = RuntimeEnvironment.getApplication()
        // The documents root is a file URI string with its trailing slash removed.
        Document.documentsFolderRootPath = File(context.filesDir, "docs").apply { mkdirs() }.toURI().toString().trimEnd('/')
        DLYDocument.preferedDownloadId = PreferedDownloadId.Phenix
        catalog = CatalogManager("test", context)
    }

    @After
    fun stop() {
        relay.stop(0)
        server.stop()
    }

    /**
     * Between the app and the stand-in server: hands every request on and every answer back, the
     * server's address in its JSON answers turned into the relay's, so later steps pass here too.
     */
    private fun startRelay(): HttpServer {
        // Port 0 lets the system pick a free port, read back later from address.port.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // The path's leading slash is dropped before it is appended to the server's URL.
            val connection = URL(server.url + path.drop(1)).openConnection() as HttpURLConnection
            connection.requestMethod = exchange.requestMethod
            // Only headers starting with x- are passed on, and only the first value of each.
            exchange.requestHeaders.filterKeys { it.startsWith("x-", true) }.forEach { (name, values) -> connection.setRequestProperty(name, values[0]) }
            if (exchange.requestMethod == "POST") {
                connection.doOutput = true
                connection.outputStream.use { it.write(changeRequest(path, exchange.requestBody.readBytes())) }
            }
            // Answers with a status of 400 or above carry their body in errorStream.
            var body = (if (connection.responseCode < 400) connection.inputStream else connection.errorStream).use { it.readBytes() }
            // JSON answers carry addresses for later steps; rewriting the server's host and port
            // into the relay's keeps those steps on the relay.
            if (connection.contentType == "application/json") body = String(body).replace("127.0.0.1:${server.port}", "127.0.0.1:${http.address.port}").toByteArray()
            // When changeMd5 gives null, no header is set, so the answer goes out without
            // Content-MD5.
            connection.getHeaderField("Content-MD5")?.let(changeMd5)?.let { exchange.responseHeaders.set("Content-MD5", it) }
            // Sends the headers with length 0 (chunked), writes half of the body, then throws, so
            // the client gets a stream that is cut short.
            if (cutCover && path.contains("/covers/")) {
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.apply { write(body, 0, body.size / 2); flush() }
                throw IOException("cut off")
            }
            // -1 tells HttpServer that the answer has no body.
            exchange.sendResponseHeaders(connection.responseCode, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        return http
    }

    /** Starts the download as downloadWithToken does, through the relay. */
    private fun download(issueId: Int): DLYDocument {
        val document = catalog.dlyDocumentWith(JSONObject().put("issue_id", issueId), true)!!
        val serviceUrl = URL("http://127.0.0.1:${relay.address.port}/42/store/1")
        // Returns whether the download started; the rest runs in the background, hence the
        // polling.
        assertTrue(document.downloadDLY(serviceUrl, "anonymous-token", DlyDownloader.Mode.ANONYMOUS))
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms until -1, which assertFailedWith expects on failure, or 2, or until 10
        // s have passed.
        while (document.statusValue != -1F && document.statusValue != 2F && System.currentTimeMillis() < end) Thread.sleep(20)
        return document
    }

    private fun assertFailedWith(error: DocumentDownloaderError, document: DLYDocument) {
        assertEquals(-1F, document.statusValue)
        assertEquals(error, document.downloader!!.error!!.downloaderErrorCode())
        // A failed download must delete its partial file.
        assertFalse(File(document.filePath!!.toURI()).exists())
    }

    @Test
    fun wrongContentMd5FailsTheDownloadAndRemovesTheFile() {
        // Reversing the digest keeps its length but breaks the match.
        changeMd5 = { md5 -> md5.reversed() }

        assertFailedWith(DocumentDownloaderError.BAD_MD5, download(101))
    }

    @Test
    fun answerWithoutContentMd5FailsTheDownload() {
        changeMd5 = { null }

        assertFailedWith(DocumentDownloaderError.BAD_MD5, download(101))
    }

    @Test
    fun stateObserverThatThrowsLeavesTheDrmStepFreeForLaterDownloads() {
        // The observer throws once the document's status reaches 2.
        catalog.addObserver { _, document -> if ((document as Document).statusValue == 2F) throw IllegalStateException("observer failed") }

        download(101)

        // If the lock were still held after the throw, tryLock would wait 5 s and fail; it is
        // released at once so other downloads can take it.
        assertTrue(DlyDownloader.lock.tryLock(5, TimeUnit.SECONDS))
        DlyDownloader.lock.unlock()
    }

    @Test
    fun coverCutOffOnTheWayIsFetchedAgain() {
        val document = catalog.dlyDocumentWith(JSONObject().put("issue_id", 101).put("cover_url", "http://127.0.0.1:${relay.address.port}/361/covers/101"), true)!!
        cutCover = true
        // The first fetch is cut off and throws; the second must replace whatever the first one
        // left, since its bytes have to equal cover.jpg.
        assertThrows(IOException::class.java) { document.downloadCover() }
        cutCover = false
        document.downloadCover()

        // The cover is stored as the issue id with .jpg in the documents root.
        assertArrayEquals(File("stubs/sample/101/cover.jpg").readBytes(), File(URL(Document.documentsFolderRootPath).path, "101.jpg").readBytes())
    }

    @Test
    fun equalDocumentsHashAlike() {
        // Two documents built alike must be equal and hash alike, so a set holding one finds the
        // other.
        val (one, other) = List(2) { Document(7, JSONObject().put("issue_title", "12"), catalog) }

        assertEquals(one, other)
        assertTrue(hashSetOf(one).contains(other))
    }

    @Test
    fun drmBlockIssuedForAnotherDeviceEndsInTheDrmError() {
        // The device token of the DRM request, replaced by another device's.
        changeRequest = { path, body ->
            if (!path.endsWith("/drm")) body else JSONObject(String(body)).apply {
                val other = JSONObject().put("id", "another-device").put("sgn", "another-signature").put("sgn_ver", "6.0")
                // Encrypted with the same routine the app's token uses, so only the content of the
                // token differs.
                getJSONObject("crypted_infos").put("value", String(DeliveryCore.encryptJdly(other.toString())))
            }.toString().toByteArray()
        }

        val document = download(101)

        assertFailedWith(DocumentDownloaderError.DRM_ERROR, document)
        assertEquals("The document's rights could not be applied.", document.downloader!!.error!!.localizedMessage)
    }

    @Test
    fun refusedDownloadInfoReportsItsCode() {
        // The sample holds only issue 101, so the download-info request for 999 is answered with
        // 404.
        val document = download(999)

        assertFailedWith(DocumentDownloaderError.SERVER_CODE_ERROR, document)
        assertEquals(404, document.downloader!!.error!!.httpError())
        assertEquals("The server refused the download : 404", document.downloader!!.error!!.localizedMessage)
    }

    @Test
    fun deviceIdIsGeneratedOnceWhenNoneIsGiven() {
        // With null and no id stored, an id is generated and stored.
        val token = DocumentDownloader.deviceToken(null)
        val id = JNICore.localDeviceId!!

        // Round-tripping through UUID shows the id is canonical UUID text.
        assertEquals(id, UUID.fromString(id).toString())
        assertFalse(JNICore.isExternalId)
        // The same token comes back for null and for the stored id itself.
        assertEquals(token, DocumentDownloader.deviceToken(null))
        assertEquals(token, DocumentDownloader.deviceToken(id))
    }
}
