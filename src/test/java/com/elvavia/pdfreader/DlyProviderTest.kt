package com.elvavia.pdfreader

import android.app.Application
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.elvavia.adeliverycore.JNICore
import com.elvavia.adeliverycore.OpeningResult
import com.elvavia.pdfreader.provider.DLYDataProvider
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

    private fun <T> restored(provider: Parcelable, creator: Parcelable.Creator<T>, after: Long): Pair<T, Long> {
        val parcel = Parcel.obtain()
        provider.writeToParcel(parcel, 0)
        parcel.writeLong(after)
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel) to parcel.readLong()
    }

    @Test
    fun archiveRestoredKeepsOneArchive() {
        val archive = DLYDataProvider(WeakReference(uri))
        val handle = archive.dlyArchive
        val (restored, after) = restored(archive, DLYDataProvider.CREATOR, 7)
        assertEquals(7L, after)
        assertEquals(handle, restored.dlyArchive)
        assertTrue(restored.isOpen)
        // The archive that restoring opened from the path (the next handle) is closed again.
        assertNotEquals(OpeningResult.DOCOPEN_OK.getValue(), JNICore.openResult(handle + 1))
        archive.close()
    }
}
