/*
 * Keeps the catalog of documents known to one named manager, split into a set of local documents
 * and a set of documents being downloaded. Only the local set is stored, as JSON strings in
 * private shared preferences, and the constructor restores it from there. Documents move between
 * the sets through moveToInDownloading, moveToLocal, removeFromDownloading and delete, and the
 * methods that change the local set then call save. Public getters return copies taken under the
 * manager's lock. The overridden notifyObservers marks the state changed before it notifies
 * observers.
 */
package com.elvavia.datamanager

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Observable

class CatalogManager: Observable {
    companion object {
        private var default_: CatalogManager? = null
        /**
         * Creates the "default" manager on the first call and returns that same instance
         * afterwards; the context passed to later calls is not used.
         */
        fun getDefault(context: Context): CatalogManager {
            default_ = default_ ?: CatalogManager("default", context)
            return default_!!
        }
        const val KEY_LOCAL_LIST = "local"
    }
    class CatalogManagerError(message: String) : Error(message)
    val name: String

    /**
     * Returns a copy, so callers can hold the list while the manager keeps its own; entries are
     * only collected while the constructor restores saved documents.
     */
    val initErrors: List<Throwable>
    get() {
        val errors = mutableListOf<Throwable>()
        errors.addAll(internalInitErrors)
        return errors
    }

    private val pref: SharedPreferences

    private val internalInitErrors: MutableList<Throwable>
    /**
     * Filled by save with the documents whose toJson threw; it is cleared at the start of each
     * save, so it only reflects the latest one.
     */
    private val internalSaveErrors: MutableMap<Document, Throwable>
    /**
     * The only set written to preferences, so these documents are kept across restarts.
     */
    private val internalLocal: MutableSet<Document>
    /**
     * Held only in memory, so documents that were still downloading are not restored on the next
     * start.
     */
    private val internalInDownloading: MutableSet<Document>

    /**
     * Checks every element with equals, adds doc only when no equal element exists and returns
     * whether it was added.
     */
    private fun <T : Document> MutableSet<T>.addNoDuplicate(doc: T): Boolean {
        var ok = true
        this.forEach {
            if ( doc == it ) {
                ok = false
                return@forEach
            }
        }
        if ( ok )
            this.add(doc)

        return ok
    }

    val saveErrors: Map<Document, Throwable>
        /**
         * Each getter copies under the lock, so callers can iterate the copy without holding the
         * lock while other threads move documents.
         */
        @Synchronized get() {
            val map = mutableMapOf<Document, Throwable>()
            map.putAll( internalSaveErrors )
            return map
        }
    val local: Set<Document>
        @Synchronized get() {
            val set = mutableSetOf<Document>()
            set.addAll( internalLocal )
            return set
        }
    val inDownloading: Set<Document>
        @Synchronized get() {
            val set = mutableSetOf<Document>()
            set.addAll(internalInDownloading)
            return set
        }

    /**
     * Metadata of local and downloading documents, each with its current "state"
     */
    @Synchronized
    fun getAllMetadata() : JSONArray {
        val json = JSONArray()
        local.filter {
            it.metadata != null
        }.forEach {
            val metadata = it.metadata!!
            metadata.put("state", it.statusValue)
            json.put(it.metadata)
        }

        inDownloading.filter {
            it.metadata != null
        }.forEach {
            val metadata = it.metadata!!
            metadata.put("state", it.statusValue)
            json.put(it.metadata)
        }

        return json
    }

    /**
     * Observable only delivers to observers after setChanged, so each call marks the state changed
     * before notifying.
     */
    override fun notifyObservers(data: Any?) {
        setChanged()
        super.notifyObservers(data)
    }

    @Synchronized
    fun documentWith(uniqueId: Int, create: Boolean = false): Document? {
        var doc = getDocument(uniqueId, internalLocal)

        if (doc == null ) {
            doc = getDocument(uniqueId, internalInDownloading)
        }

        return if (doc == null && create) {
            Document(uniqueId, null, this)
        } else {
            doc
        }
    }

    @Synchronized
    fun delete(document: Document) : Boolean {
        if ( document.downloader != null ) {
            if ( !document.cancelDownload() )
                return false
        } else {
            if ( document.filePath != null ) {
                val file = File( document.filePath!!.toURI() )
                if ( file.exists() ) {
                    file.delete()
                }
            }
        }
        internalInDownloading.remove( document )
        internalLocal.remove( document )
        save()

        document.checkReadable()
        return true
    }

    @Synchronized
    private fun save() {
        internalSaveErrors.clear()
        val set = HashSet<String>()
        internalLocal.forEach {
            try {
                set.add(it.toJson().toString())
            } catch (t: Throwable) {
                internalSaveErrors[it] = t
            }
        }

        pref.edit().putStringSet(KEY_LOCAL_LIST, set).apply()
    }

    /**
     * Returns the first document whose uniqueId matches, or null.
     */
    private fun getDocument(uniqueID: Int, list: Set<Document>): Document? {
        list.forEach { doc ->
            if ( doc.uniqueId == uniqueID )
                return doc
        }
        return null
    }

    @Synchronized
    internal fun removeFromDownloading(document: Document) : Boolean {
        return internalInDownloading.remove(document)
    }

    @Synchronized
    internal fun moveToInDownloading(document: Document) : Boolean {
        return if ( internalInDownloading.addNoDuplicate(document) ) {
            if ( internalLocal.remove(document) )
                save()
            true
        } else
            false
    }

    @Synchronized
    internal fun moveToLocal(document: Document) : Boolean {
        return if ( internalLocal.addNoDuplicate(document) ) {
            internalInDownloading.remove(document)
            save()
            true
        } else
            false
    }

    constructor(name: String, context: Context): super() {
        this.name = name
        internalInitErrors = mutableListOf()
        internalSaveErrors = mutableMapOf()
        // One preference file per manager name, e.g.
        // "com.elvavia.datamanager.CatalogManager.default" for the default manager.
        pref = context.getSharedPreferences("${CatalogManager::class.java.name}.${name}", Context.MODE_PRIVATE )

        internalLocal = mutableSetOf()
        internalInDownloading = mutableSetOf()

        // Restores the saved local documents; failures are kept in initErrors
        pref.getStringSet(KEY_LOCAL_LIST, emptySet()).forEach {
            jsonAsString ->
            try {
                val json = JSONObject(jsonAsString)
                // The "class" entry names the Document subclass, which must offer a (JSONObject,
                // CatalogManager, Int) constructor; restored documents are built with flags 0.
                val documentClass = Class.forName( json.getString("class") )

                internalLocal.add(
                    documentClass
                    .getConstructor(JSONObject::class.java, CatalogManager::class.java, Int::class.javaPrimitiveType)
                    .newInstance( json, this, 0 ) as Document)
            } catch (t: Throwable) {
                internalInitErrors.add(t)
            }
        }
    }
}
