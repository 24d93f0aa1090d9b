/*
 * Writes each provider to a Parcel, writes a marker long after it, and reads both back through the
 * provider's CREATOR. Getting the marker back unchanged shows that reading consumed exactly the
 * bytes that writing produced. The tests also check what a restored provider keeps, including
 * after release().
 */
package com.elvavia.pdfreader

import android.app.Application
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.elvavia.adeliverycore.JNICore
import com.elvavia.adeliverycore.OpeningResult
import com.elvavia.pdfreader.provider.DLYDataProvider
import com.elvavia.pdfreader.provider.DlyPdfDataProvider
import com.elvavia.pdfreader.provider.DlyXmlDataProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference

/** The sample document's providers written to a parcel and restored from it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DlyProviderTest {
    private val uri: Uri = Uri.fromFile(downloadedSample())

    /**
     * Returns the restored provider together with the long read after it; for example, 7 is
     * written and 7 is expected back.
     */
    private fun <T> restored(provider: Parcelable, creator: Parcelable.Creator<T>, after: Long): Pair<T, Long> {
        val parcel = Parcel.obtain()
        provider.writeToParcel(parcel, 0)
        parcel.writeLong(after)
        // Rewinds so the creator reads from the first byte written.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel) to parcel.readLong()
    }

    @Test
    fun archiveRestoredKeepsOneArchive() {
        val archive = DLYDataProvider(WeakReference(uri))
        // The native handle is taken before parcelling, to compare with the restored one.
        val handle = archive.dlyArchive
        val (restored, after) = restored(archive, DLYDataProvider.CREATOR, 7)
        assertEquals(7L, after)
        // The restored provider reuses this handle rather than getting a new one.
        assertEquals(handle, restored.dlyArchive)
        assertTrue(restored.isOpen)
        // The archive that restoring opened from the path (the next handle) is closed again.
        assertNotEquals(OpeningResult.DOCOPEN_OK.getValue(), JNICore.openResult(handle + 1))
        // Closes the archive this test opened.
        archive.close()
    }

    @Test
    fun providersParcelledAfterRelease() {
        val archive = DLYDataProvider(WeakReference(uri))
        val pdf = DlyPdfDataProvider(WeakReference(archive))
        val size = pdf.size
        assertTrue(size > 0)
        // Released before parcelling, yet the restored provider still reports the same size.
        pdf.release()
        val (restoredPdf, afterPdf) = restored(pdf, DlyPdfDataProvider.CREATOR, 7)
        assertEquals(size, restoredPdf.size)
        assertEquals(7L, afterPdf)

        // A second archive is opened to back the XML provider.
        val xmlArchive = DLYDataProvider(WeakReference(uri))
        val xml = DlyXmlDataProvider(WeakReference(xmlArchive))
        assertEquals(3, xml.entities.size)
        xml.release()
        val (restoredXml, afterXml) = restored(xml, DlyXmlDataProvider.CREATOR, 8)
        // Three entities before release, none after restoring a released provider.
        assertTrue(restoredXml.entities.isEmpty())
        assertEquals(8L, afterXml)
    }
}
