package com.elvavia.adeliverycore

import android.content.Context
import android.preference.PreferenceManager
import com.elvavia.adeliverycore.exceptions.DeviceIdentifierException
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

object JNICore {
    external fun resetMachineIdentifier()

    external fun zipSubFileStreamNext(ziphandle: Long): Boolean

    external fun zipSubFileStreamLeft(ziphandle: Long): Int

    external fun zipSubFileStreamSize(ziphandle: Long): Int

    external fun zipSubFileStreamGetBufferSize(ziphandle: Long): Int

    external fun zipSubFileStreamGetBuffer(ziphandle: Long): ByteArray?

    external fun zipSubFileStreamStart(ziphandle: Long, index: Int, bufsize: Int): Long

    external fun zipSubFileStreamEnd(ziphandle: Long)

    external fun zipSubFileReadFile(ziphandle: Long, index: Int): ByteArray?

    external fun zipSubFileGetFilePath(ziphandle: Long, index: Int): ByteArray?

    external fun zipSubFileFindFileIndexStartingBy(ziphandle: Long, foledername: String, previndex: Int, bool: Boolean): Int

    external fun zipSubFileGetFileUnCompressedSize(ziphandle: Long, index: Int): Int

    external fun zipSubFileGetFileCompressedSize(ziphandle: Long, index: Int): Int

    external fun zipSubFileContains(ziphandle: Long, path: String): Int

    external fun zipSubFileGetFileIndex(ziphandle: Long, path: String): Int

    external fun zipSubFileGetNbFiles(ziphandle: Long): Int

    external fun zipSubFileGetSize(ziphandle: Long): Int

    external fun zipSubFileClose(ziphandle: Long)

    external fun zipSubFileOpen(ziphandle: Long): Int

    external fun releaseZipSubFile(ziphandle: Long)

    external fun subFileRead(dlysubfile: Long, ofs: Int, size: Int): ByteArray?

    external fun subFileGetSize(dlysubfile: Long): Int

    external fun subFileClose(dlysubfile: Long)

    external fun subFileOpen(dlysubfile: Long): Int

    external fun releaseSubFile(dlysubfile: Long): Int

    external fun getZipSubFile(dlyhandle: Long, filename: String): Long

    external fun getUid(handle: Long): ByteArray?

    external fun getTitle(handle: Long): ByteArray?

    external fun openResult(handle: Long): Int

    external fun getIsLeftToRight(handle: Long): Boolean

    external fun getSummary(handle: Long): Int

    external fun getDocumentFileName(handle: Long): ByteArray?

    external fun getFile(handle: Long, filename: String): ByteArray?

    external fun getThumbNail(handle: Long, indice: Int): ByteArray?

    external fun getNumberOfPages(handle: Long): Int

    external fun getPassword(handle: Long): ByteArray?

    external fun getFormat(handle: Long): Int

    external fun isUncrypt(handle: Long): Boolean

    external fun getFileSize(handle: Long): Int

    external fun getFileReadBlock(handle: Long, offset: Int, size: Int): ByteArray?

    external fun closeArchive(handle: Long)

    external fun fileMd5(tomd5: String): ByteArray?

    external fun bytesMd5(tomd5: ByteArray?): ByteArray?

    external fun checkAuthorizedAllBonus(dlyhandle: Long): Boolean

    external fun checkEndDate(filePath: String): Boolean

    external fun getEndDate(filePath: String?): ByteArray
    external fun getScramblingVersion(filePath: String?): Int

    /**
     * The name of the native return the Device signature.
     */
    private external fun generateDeviceSignature(deviceId: String?): ByteArray?

    /**
     * The name of the native return the file handle for getFile(handle, fileName) or
     * getThumbNail(handle, indice)
     */
    private external fun openArchive(filePath: String?, openType: Int): Long

    /**
     * This method allows you to decrypt your archive with a drm block obtained with API JDLY
     */
    private external fun applyDRMblock(
        filepath: String?,
        drmblock: ByteArray?,
        drmblocklen: Int,
        machineIdsArray: Array<String?>?,
        tmppath: String?
    ): Boolean

    /**
     * The name of the native return the result of encoded text
     */
    external fun encryptJdly(content: String): ByteArray

    external fun getGlobalContext(): Any?

    /**
     * Stores a string value in the default SharedPreferences of the native global context.
     */
    fun saveValueIntoPreferenceManager(key: String, value: String) {
        // Throws if the native context is null or not a Context. Every preference access depends
        // on the native global context.
        val context = getGlobalContext() as Context
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(key, value)
        // apply() writes to disk asynchronously, but getString in this process sees the new value
        // immediately.
        editor.apply()
    }

    fun getValueIntoPreferenceManager(key: String): String? {
        val context = getGlobalContext() as Context
        // Returns null when the key has never been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)
    }

    /**
     * Intentionally empty.
     */
    fun init() {
    }

    /**
     * Get a signature [String] from a user device. Return the device signature or
     * an empty string when the native call returns no signature.
     *
     * @return A [String] on success
     */
    fun getDeviceSignature(): String {
        // localDeviceId is null until an id has been stored, so the signature then depends on what
        // the native code does with null.
        val result = generateDeviceSignature(localDeviceId)
        if (result != null) {
            return String(result, Charsets.UTF_8)
        }
        return ""
    }

    internal val isExternalId: Boolean
        get() {
            val externIdFlag = getValueIntoPreferenceManager("extern_id")
            // Only the exact string "true" counts. storageDeviceId writes Boolean.toString(), so
            // the value is "true" or "false".
            return externIdFlag != null && externIdFlag == "true"
        }

    /**
     * Get local device identifier.
     */
    val localDeviceId: String?
        get() = getValueIntoPreferenceManager("UniqueLocalDeviceIdentifier")

    /**
     * Open an Adelivery archive.
     *
     * @param filePath an Adelivery archive path.
     * @param openType    specifies the type of opening
     *                    * [DlyArchiveOpenType.NONE] : Do not open the archive, we just store a
     *                    path to the archive
     *                    * [DlyArchiveOpenType.MINIMAL] : archive is opened minimally(it won't be
     *                    usable with getFile() or other methods that would require all the archive
     *                    files to be loaded, only methods that thoses that require the header and
     *                    treasury files)
     *                    * [DlyArchiveOpenType.FULL] : the archive's header and treasure file describing
     *                    all included files are loaded, and the archive will be usable with
     *                    getFile().
     */
    fun openArchive(
        filePath: String,
        openType: DlyArchiveOpenType
    ): Long {
        // The native side receives the ordinal (NONE=0, MINIMAL=1, FULL=2), so reordering or
        // inserting enum constants changes what native code sees.
        return openArchive(filePath, openType.ordinal)
    }

    /**
     * Apply DRM block from JDLY.
     *
     * @param filepath    an Adelivery archive path.
     * @param drmblock    DRM block.
     * @param drmblocklen DRM block length.
     * @param tmppath     Temp folder's path for JNICore.
     * @return Boolean Validity state.
     */
    fun applyDRMblock(
        filepath: String,
        drmblock: ByteArray,
        drmblocklen: Int,
        tmppath: String
    ): Boolean {
        // The native call takes an array of machine ids. Here it holds one signature, which is an
        // empty string when no signature is available.
        return applyDRMblock(
            filepath, drmblock, drmblocklen, arrayOf(getDeviceSignature()),
            tmppath
        )
    }

    @Throws(DeviceIdentifierException::class, JSONException::class)
    fun deviceToken(deviceId: String?): String {
        // Checked before checkDeviceId so an over-long id is never stored.
        if (deviceId != null && deviceId.length > 255) {
            throw DeviceIdentifierException("The device id must not be greater than 255 characters")
        }
        // The first call stores the id (or a random one when null). Later calls accept null or the
        // same id and throw if a different id is passed.
        checkDeviceId(deviceId)
        return generateToken()
    }

    @Throws(DeviceIdentifierException::class)
    private fun checkDeviceId(deviceId: String?) {
        val currentId = localDeviceId
        if (currentId != null) {
            if (deviceId != null && deviceId != currentId) {
                throw DeviceIdentifierException("DeviceId has changed")
            }
        } else {
            // Marks the id as external only when the caller supplied it, not when a UUID is
            // generated here.
            val isExternalId = deviceId != null
            var idToSave = deviceId
            if (idToSave == null) {
                // A random UUID keeps the id under the 255-character limit.
                idToSave = generateDeviceId()
            }
            storageDeviceId(idToSave, isExternalId)
        }
    }

    private fun generateDeviceId(): String {
        return UUID.randomUUID().toString()
    }

    private fun storageDeviceId(deviceId: String, isExternalId: Boolean) {
        // These are two separate asynchronous writes, so the id and the extern_id flag are not
        // stored atomically.
        saveValueIntoPreferenceManager("UniqueLocalDeviceIdentifier", deviceId)
        saveValueIntoPreferenceManager("extern_id", isExternalId.toString())
    }

    @Throws(JSONException::class)
    fun generateToken(): String {
        val token: JSONObject = JSONObject()
        // org.json drops the key when the value is null, so "id" is absent if no device id has
        // been stored yet.
        token.put("id", localDeviceId)
        token.put("sgn", getDeviceSignature())
        token.put("sgn_ver", SGN_VER)
        val rawToken = token.toString()
        // The encrypted bytes are decoded as UTF-8 into the returned token string.
        return String(encryptJdly(rawToken), Charsets.UTF_8)
    }

    // region Public classes
    /**
     * Represents different types of opening an Adelivery archive.
     */
    enum class DlyArchiveOpenType {
        /**
         * Do not open the archive, we just store a path the archive.
         */
        NONE,

        /**
         * The archive is opened minimally(it won't be usable with getFile() or other methods that
         * would require all the archive files to be loaded, only methods that thoses that require
         * the header and treasury files).
         */
        MINIMAL,

        /**
         * The archive's header and treasure file describing all included files are loaded, and the
         * archive will be usable with getFile().
         * @see JNICore.getFile
         */
        FULL
    }
    // endregion Public classes

    private const val SGN_VER: String = "6.0"

    /**
     * Runs on first access to JNICore, so the native library is loaded before any external
     * function in this object can be called.
     */
    init {
        System.loadLibrary("anDeliveryCore")
    }
}
