package com.elvavia.pdfreader.provider

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import com.elvavia.adeliverycore.JNICore
import com.elvavia.adeliverycore.OpeningResult
import com.elvavia.logger.Logger

import java.lang.ref.WeakReference

/**
 * Wraps a native dly archive opened from the encoded path of a file uri.
 */
class DLYDataProvider : Parcelable {
    private var encodedPath: String? = null
    internal var dlyArchive: Long = 0
    private val fileUri: WeakReference<Uri>
    private var cachedUid: String? = null

    /**
     * The uid of the document
     */
    fun documentUid(): String? {
        // The uid is read natively at most once and then cached. While the archive is closed, the
        // cached value is returned, which may be null.
        synchronized(this) {
            if (isOpen && dlyArchive != 0L && cachedUid == null) {
                cachedUid = String(JNICore.getUid(dlyArchive)!!)
            }

            return cachedUid
        }
    }

    /**
     * The delegated constructor opens the archive from the path. The parcelled handle then
     * replaces it, that archive being closed first, and ensureOpen resets it to 0 if that handle
     * is not open.
     */
    constructor(parcel: Parcel) : this(WeakReference(Uri.parse(parcel.readString()))) {
        val handle = parcel.readLong()
        if (dlyArchive != 0L && dlyArchive != handle) {
            JNICore.closeArchive(dlyArchive)
        }
        dlyArchive = handle
        cachedUid = parcel.readString()
        ensureOpen()
    }

    /**
     * Creates a new [DLYDataProvider].
     *
     * @param fileUri a uri
     */
    constructor(fileUri: WeakReference<Uri>) {
        this.fileUri = fileUri
        synchronized(this) {
            // Throws if the uri was already collected or has no encoded path.
            encodedPath = fileUri.get()!!.encodedPath!!
            ensureOpen()
        }
    }

    /**
     * Opens only when no handle is held. A handle that is not open is logged and reset to 0, so
     * afterwards the handle is either open or 0.
     */
    private fun ensureOpen() {
        if (0L == dlyArchive) {
            dlyArchive = JNICore.openArchive(this.encodedPath!!, JNICore.DlyArchiveOpenType.FULL)
        }
        if (!isOpen) {
            this.logOpeningResult(JNICore.openResult(dlyArchive))
            dlyArchive = 0
        }
    }

    private fun logOpeningResult(result: Int) {
        // The absolute value of the result is a one-based position in OpeningResult. For example,
        // -3 logs the name of values()[2].
        Logger.log(Log.ERROR, OpeningResult.values()[Math.abs(result) - 1].name)
    }

    /**
     * Closes the [DLYDataProvider].
     */
    fun close() {
        synchronized(this){
            if (dlyArchive != 0L) {
                JNICore.closeArchive(dlyArchive)
            }
            dlyArchive = 0
            fileUri.clear()
        }
    }

    fun getThumbnail(page: Int): Bitmap? {
        // Null when the archive is closed, the page has no thumbnail, or the bytes cannot be
        // decoded.
        synchronized(this) {
            return if (isOpen) {
                val byteArray = JNICore.getThumbNail(dlyArchive, page)
                val bmoptions = BitmapFactory.Options()
                bmoptions.inMutable = true
                var bitmap: Bitmap? = null
                if (byteArray != null) {
                    bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, bmoptions)
                }
                bitmap
            } else {
                null
            }
        }
    }

    /**
     * The index of the toc page in the Dly archive:
     * 0 if right to left, else the native summary page minus one.
     */
    val tocPage: Int
        get() = if (isRightToLeft) {
            0
        } else {
            // The native summary page is one-based. For example, summary 5 gives index 4.
            JNICore.getSummary(dlyArchive) - 1
        }

    /**
     * The opening state of the archive
     *
     * @return A boolean indicating if the archive is open or not.
     */
    val isOpen: Boolean
        get() = OpeningResult.DOCOPEN_OK.getValue() == JNICore.openResult(dlyArchive)

    /**
     * A boolean indicating if the the native dly is a right to left document (a manga).
     */
    val isRightToLeft: Boolean
        get() = synchronized(this) {
            // A handle of 0 means closed, so a closed archive reads as left to right.
            dlyArchive != 0L && !JNICore.getIsLeftToRight(dlyArchive)
        }

    /**
     * A boolean indicating if the the document is unencrypted.
     */
    val isUnCrypted: Boolean
        get() {
            synchronized(this) {
                // A closed archive reports false, that is, it counts as encrypted.
                return if (!isOpen || 0L == dlyArchive) {
                    false
                } else JNICore.isUncrypt(dlyArchive)
            }
        }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        synchronized(this) {
            // The order must match the parcel constructor: path, handle, then uid.
            dest?.writeString(encodedPath)
            dest?.writeLong(dlyArchive)
            dest?.writeString(cachedUid)
        }
    }

    companion object CREATOR : Parcelable.Creator<DLYDataProvider> {
        override fun createFromParcel(parcel: Parcel): DLYDataProvider {
            return DLYDataProvider(parcel)
        }

        override fun newArray(size: Int): Array<DLYDataProvider?> {
            return arrayOfNulls(size)
        }
    }
}
