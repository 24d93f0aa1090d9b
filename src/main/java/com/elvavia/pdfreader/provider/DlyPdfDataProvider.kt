package com.elvavia.pdfreader.provider

import android.os.Parcel
import android.os.Parcelable

import com.elvavia.adeliverycore.JNICore
import com.pspdfkit.document.providers.DataProvider

import java.lang.ref.WeakReference

/**
 * PSPDFKit data provider serving the pdf stored in a dly archive, read through a weak reference to
 * its DLYDataProvider (one restored from a parcel is also held strongly until release).
 */
class DlyPdfDataProvider : DataProvider, Parcelable {

    private var cachedSize: Long = 0
    internal val dlyData: WeakReference<DLYDataProvider>
    private var restoredData: DLYDataProvider? = null

    /**
     * The password of the native dly archive, or null if it is not open or not encrypted
     */
    internal val password: String?
        get() {
            synchronized(this) {
                val dataProvider = dlyData.get()
                // Only an open, encrypted archive yields a password.
                if (dataProvider != null && dataProvider.isOpen && !dataProvider.isUnCrypted) {
                    val password = JNICore.getPassword(dataProvider.dlyArchive)
                    return String(password!!)
                }
                return null
            }
        }

    override fun getTitle(): String? {
        return null
    }

    override fun getUid(): String {
        synchronized(this) {
            // Empty when the archive provider was collected or has no uid.
            return dlyData.get()?.documentUid() ?: ""
        }
    }

    override fun getSize(): Long {
        synchronized(this) {
            // The size is fetched natively only while nothing positive is cached. A closed archive
            // leaves the cache at 0, so a later call retries, and 0 is returned once the provider
            // is collected.
            if (0 >= cachedSize) {
                val dataProvider = dlyData.get()
                if (dataProvider != null) {
                    if (dataProvider.isOpen) {
                        cachedSize = JNICore.getFileSize(dataProvider.dlyArchive).toLong()
                    }
                    return cachedSize
                }
                return 0
            }
        }
        return cachedSize
    }

    override fun read(size: Long, offset: Long): ByteArray {
        synchronized(this) {
            val dataProvider = dlyData.get()
            if (dataProvider != null) {
                if (dataProvider.isOpen) {
                    if (0L < dataProvider.dlyArchive) {
                        return JNICore.getFileReadBlock(dataProvider.dlyArchive, offset.toInt(), size.toInt())!!
                    }
                }
            }
        }
        // Reached when the provider is collected, the archive is closed or the handle is not
        // positive.
        return ByteArray(0)
    }

    override fun release() {
        synchronized(this) {
            if (dlyData.get() != null) {
                // Releasing this provider also closes the shared archive, which any other provider
                // holding it will then see as closed.
                dlyData.get()?.close()
            }
            dlyData.clear()
            restoredData = null
        }
    }

    /**
     * Creates a new [DlyPdfDataProvider].
     *
     * @param dlyData a reference to the [DLYDataProvider] of the archive
     */
    constructor(dlyData: WeakReference<DLYDataProvider>) {
        this.dlyData = dlyData
    }

    constructor(parcel: Parcel) {
        restoredData = parcel.readParcelable<DLYDataProvider>(DLYDataProvider::class.java.classLoader)
        dlyData = WeakReference(restoredData)
        cachedSize = parcel.readLong()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order must match the parcel constructor: nested archive provider (null once released or
     * collected), then cached size.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        val dataProvider = dlyData.get()
        parcel?.writeParcelable(dataProvider, flags)
        parcel?.writeLong(cachedSize)
    }

    companion object CREATOR : Parcelable.Creator<DlyPdfDataProvider> {
        override fun createFromParcel(parcel: Parcel): DlyPdfDataProvider {
            return DlyPdfDataProvider(parcel)
        }

        override fun newArray(size: Int): Array<DlyPdfDataProvider?> {
            return arrayOfNulls(size)
        }
    }
}
