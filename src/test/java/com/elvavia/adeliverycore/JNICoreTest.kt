/*
 * Runs the native archive library through JNICore against the sample document 101, which is packed
 * into 101.dly before every test. The helpers share that archive: deviceSignature stores a device
 * id and reads the matching signature, apply hands a DRM block to the native side, and withArchive
 * opens a handle and closes it afterwards. The tests issue blocks with StandInServer for this
 * device or for others, then check what an open handle reports. They also cover lookups inside the
 * xmlcontentv3.dat sub archive and the rules on storing a device id.
 */
package com.elvavia.adeliverycore

import android.app.Application
import com.elvavia.adeliverycore.exceptions.DeviceIdentifierException
import com.elvavia.adeliverycore.stub.DeliveryCore
import com.elvavia.adeliverycore.stub.Packer
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stub.server.StandInServer

/**
 * The native library through JNICore as the app calls it: DRM activation, opening results, the
 * xmlcontentv3.dat lookups and the device token.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JNICoreTest {
    /**
     * Sample folder, read relative to the working directory; its info.properties carries the uid
     * SAMPLE-101, which the tests rewrite and compare against.
     */
    private val sample = File("stubs/sample/101")
    private lateinit var archive: File
    private lateinit var cacheDir: String

    @Before
    fun packSample() {
        val context = RuntimeEnvironment.getApplication()
        cacheDir = context.cacheDir.path
        // The archive lives in the application's files folder, and the second archive of the first
        // test is created next to it.
        archive = File(context.filesDir, "101.dly")
        // Packed again from the same folder before each test, so every test starts from a freshly
        // packed archive.
        Packer.pack(sample, archive)
    }

    /** This device's signature, once a device id is stored. */
    private fun deviceSignature(): String {
        // Called only for its effect: with null, the id already stored is kept, so the signature
        // read next belongs to that id.
        JNICore.deviceToken(null)
        return JNICore.getDeviceSignature()
    }

    /**
     * Returns whether the native side accepted the block for that archive; the length is passed
     * alongside the bytes because the JNI call takes both, and the cache folder goes with them.
     */
    private fun apply(block: ByteArray, path: File = archive) =
        JNICore.applyDRMblock(path.path, block, block.size, cacheDir)

    /**
     * A handle comes back even for a path that does not exist, and openResult then tells why it
     * cannot be used.
     */
    private fun <T> withArchive(path: File = archive, use: (Long) -> T): T {
        val handle = JNICore.openArchive(path.path, JNICore.DlyArchiveOpenType.FULL)
        try {
            return use(handle)
        } finally {
            // Closing in finally frees the native handle even when an assertion inside use throws.
            JNICore.closeArchive(handle)
        }
    }

    @Test
    fun drmBlockNotIssuedForThisDeviceAndArchiveIsRefusedAndArchiveStaysClosed() {
        // Stores a device id first, since every block issued below is bound to a device signature.
        val signature = deviceSignature()
        val forOtherDevice = StandInServer.issueDrmBlock(archive, "another-device")
        // The block for the other device, rewritten to name this one: the issuer's signature fails.
        val forged = String(forOtherDevice).replace("another-device", signature).toByteArray()
        // A copy of the sample whose uid becomes SAMPLE-102 gives a second archive; its block
        // names this device but not this archive.
        val otherFolder = File(archive.parentFile, "other").apply { sample.copyRecursively(this, true) }
        File(otherFolder, "info.properties").apply { writeText(readText().replace("SAMPLE-101", "SAMPLE-102")) }
        val otherArchive = File(archive.parentFile, "102.dly").apply { Packer.pack(otherFolder, this) }
        val forOtherArchive = StandInServer.issueDrmBlock(otherArchive, signature)

        // All three blocks are refused: the one for another device, the rewritten one, and the one
        // for another archive.
        assertFalse(apply(forOtherDevice))
        assertFalse(apply(forged))
        assertFalse(apply(forOtherArchive))
        // With no block accepted, the archive opens as not activated and its content file is
        // withheld (getFile gives null).
        withArchive { handle ->
            assertEquals(OpeningResult.DOCOPEN_NOT_ACTIVATED.value, JNICore.openResult(handle))
            assertNull(JNICore.getFile(handle, "xmlcontentv3.dat"))
        }
    }

    @Test
    fun drmBlockIssuedForThisDeviceOpensArchive() {
        // A block issued for this archive and this device's signature is accepted, and the same
        // archive now opens.
        assertTrue(apply(StandInServer.issueDrmBlock(archive, deviceSignature())))

        val pdf = File(sample, "document.pdf").readBytes()
        withArchive { handle ->
            assertEquals(OpeningResult.DOCOPEN_OK.value, JNICore.openResult(handle))
            assertEquals("SAMPLE-101", String(JNICore.getUid(handle)!!))
            assertEquals(2, JNICore.getSummary(handle))
            assertTrue(JNICore.isUncrypt(handle))
            assertEquals(pdf.size, JNICore.getFileSize(handle))
            // Asks for 100 bytes starting 50 before the end: only those last 50 bytes come back,
            // so a read past the end is cut short rather than padded.
            assertArrayEquals(pdf.copyOfRange(pdf.size - 50, pdf.size), JNICore.getFileReadBlock(handle, pdf.size - 50, 100))
        }
    }

    @Test
    fun openResultTellsMissingFileAndPlainPdf() {
        // A path with no file still gives a handle, whose result names the missing file.
        withArchive(File(archive.parentFile, "missing.dly")) { handle ->
            assertEquals(OpeningResult.DOCOPEN_FILE_NOT_FOUND.value, JNICore.openResult(handle))
        }
        // DLYDataProvider falls through to its plain-PDF path on this result.
        withArchive(File(sample, "document.pdf")) { handle ->
            assertEquals(OpeningResult.DOCOPEN_NOT_AN_ARCHIVE.value, JNICore.openResult(handle))
        }
        // Handle 0, which was never opened, also reports file-not-found.
        assertEquals(OpeningResult.DOCOPEN_FILE_NOT_FOUND.value, JNICore.openResult(0))
    }

    @Test
    fun subArchiveLookups() {
        assertTrue(apply(StandInServer.issueDrmBlock(archive, deviceSignature())))

        withArchive { handle ->
            val subFile = JNICore.getZipSubFile(handle, "xmlcontentv3.dat")
            // The content file is an archive in itself: take the sub file, open it, look entries
            // up by index and read them, then release it at the end.
            JNICore.zipSubFileOpen(subFile)
            // The lookup gives the index that the read takes; toc.json holds the bonus and
            // entities lists used below.
            val toc = JNICore.zipSubFileReadFile(subFile, JNICore.zipSubFileGetFileIndex(subFile, "toc.json"))!!
            val bonus = JSONObject(String(toc)).getJSONArray("bonus").getJSONObject(0)

            assertEquals(3, JSONObject(String(toc)).getJSONArray("entities").length())
            // As the bonus kit asks for the audio, and the article page for an image.
            val audio = JNICore.zipSubFileGetFileIndex(subFile, bonus.getString("path") + "/" + bonus.getString("src"))
            assertArrayEquals(File(sample, "xmlcontentv3/Bonus/tone.wav").readBytes(), JNICore.zipSubFileReadFile(subFile, audio))
            // A lookup gives -1 for an absent entry, so any index above -1 is a hit; the leading
            // slash still finds the image.
            assertTrue(JNICore.zipSubFileGetFileIndex(subFile, "/Images/photo.jpg") > -1)
            assertEquals(-1, JNICore.zipSubFileGetFileIndex(subFile, "Entities/Entity9.xml"))
            JNICore.releaseSubFile(subFile)
        }
    }

    @Test
    fun deviceTokenRules() {
        try {
            // 256 characters, one over the limit of 255: refused, and no id is stored.
            JNICore.deviceToken("x".repeat(256))
            fail("an id over 255 characters is refused")
        } catch (e: DeviceIdentifierException) {
            assertNull(JNICore.localDeviceId)
        }

        // The token decrypts to JSON that holds the id and this device's signature.
        val token = JSONObject(DeliveryCore.decryptJdly(JNICore.deviceToken("device-1")))
        assertEquals("device-1", token.getString("id"))
        assertEquals(JNICore.getDeviceSignature(), token.getString("sgn"))
        // Once an id is stored, a null id gives back the very same token.
        assertEquals(token.toString(), DeliveryCore.decryptJdly(JNICore.deviceToken(null)))
        try {
            // A different id after one is stored is refused, and the first id is kept.
            JNICore.deviceToken("device-2")
            fail("a changed id is refused")
        } catch (e: DeviceIdentifierException) {
            assertEquals("device-1", JNICore.localDeviceId)
        }
    }
}
