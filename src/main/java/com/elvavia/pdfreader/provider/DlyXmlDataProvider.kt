/*
 * Reads the xmlcontentv3.dat zip sub-file of a dly archive through its DLYDataProvider and parses
 * toc.json, or else index.xml, into entity, section and bonus lists. It then answers page and
 * entity lookups against those lists. Construction checks for the content, opens the sub-file
 * handle and then reads from it. release frees the handle, closes the archive provider and empties
 * the lists. Parcelling writes only the archive provider, so restoring runs the main constructor
 * again and reparses.
 */
package com.elvavia.pdfreader.provider

import android.os.Parcel
import android.os.Parcelable

import com.elvavia.adeliverycore.JNICore
import com.elvavia.pdfreader.Entity

import java.lang.ref.WeakReference

/**
 * Provides the Xml file data of a dly.
 */
class DlyXmlDataProvider : Parcelable {
    internal val dlyData: WeakReference<DLYDataProvider>
    private var restoredData: DLYDataProvider? = null
    /**
     * Zero means no sub-file is open, and release uses that to skip the native release.
     */
    private var subFileHandle: Long = 0
    /**
     * Starts as an ArrayList because release clears it in place as a MutableList.
     */
    var allentities: List<Entity> = ArrayList()
    var entities: List<Entity> = emptyList()
    var sections: List<Entity> = emptyList()
    var bonuses: ArrayList<Map<String, Any>> = ArrayList()
    var entity: Entity? = null
    var hasXmlV3Content = false

    /**
     * Creates a new [DlyXmlDataProvider].
     *
     * @param dlyData a reference to the [DLYDataProvider] of the archive
     */
    constructor(dlyData: WeakReference<DLYDataProvider>) {
        this.dlyData = dlyData
        // With no or empty v3 content, every list stays empty and hasXmlV3Content stays false.
        if (checkHasXmlV3Content()) {
            this.openZipSubFile()
            hasXmlV3Content = true
            val tocFile = getSubFile("toc.json")
            // getSubFile gives an empty array for a missing file, so index.xml is parsed whenever
            // toc.json is absent or empty.
            if (tocFile.isNotEmpty()) {
                val parser = TocParser()
                parser.parse(tocFile)
                allentities = parser.allentities
                entities = parser.entities
                sections = parser.sections
                bonuses = parser.bonuses
            } else {
                val indexFile = getSubFile("index.xml")
                val parser = IndexParser()
                parser.parse(indexFile)
                allentities = parser.allentities
                entities = parser.entities
                sections = parser.sections
                bonuses = parser.bonuses
            }
        }

    }

    private fun openZipSubFile(){
        val dataProvider = dlyData.get()
        // Opens only once, and does nothing if the archive provider has been collected.
        if (dataProvider != null && subFileHandle == 0L) {
            // Locks on the archive provider, the same monitor its own methods use, so these native
            // calls don't run alongside its close.
            synchronized(dataProvider) {
                subFileHandle = JNICore.getZipSubFile(dataProvider.dlyArchive, "xmlcontentv3.dat")
                JNICore.zipSubFileOpen(subFileHandle)
            }
        }
    }


    /**
     * Return true if native document contains xmlContent V3
     */
    fun checkHasXmlV3Content(): Boolean {
        val dataProvider = dlyData.get()
        if (dataProvider != null) {
            synchronized(dataProvider) {
                // Reads the whole file only to test that it exists and is non-empty.
                val fichierXml = JNICore.getFile(dataProvider.dlyArchive, "xmlcontentv3.dat")
                if (fichierXml != null && fichierXml.isNotEmpty()) {
                    return true
                }
            }
        }
        return false
    }

    fun entityAt(page: Int): Entity? {
        val matches = ArrayList<Entity>()
        // Returns the first entity in list order whose pages contain the page. For example, with
        // pages [0,1] then [1,2], page 1 gives the first. It throws on an entity with null pages.
        entities.forEach {
            if (it.page!!.contains(page)) {
                matches.add(it)
            }
        }
        return if (matches.isNotEmpty()) matches.first() else null
    }

    fun getSubFile(filename: String): ByteArray {
        synchronized(this) {
            // A negative index means the file is missing and yields an empty array.
            val index = JNICore.zipSubFileGetFileIndex(subFileHandle, filename)
            if (index > -1) {
                return JNICore.zipSubFileReadFile(subFileHandle, index)!!
            }
        }
        return ByteArray(0)
    }

    /**
     * The index of the entity containing the given page
     * @param pageIndex required page index
     * @return an [Int], -1 if no entity contains the page
     */
    fun indexEntity(pageIndex: Int): Int {
        val matches = ArrayList<Entity>()
        entities.forEach {
            if (it.page!!.contains(pageIndex)) {
                matches.add(it)
            }
        }
        // indexOf finds the first equal element, which is the first match, so the result is that
        // match's position.
        return if (matches.isNotEmpty()) entities.indexOf(matches.first()) else -1
    }

    /**
     * Find the index of an entity for sections
     */
    fun indexOfEntityForSections(entityIndex: Int): Int {
        val matches = ArrayList<Entity>()
        sections.forEach {
            // entityIndex must be a valid index into entities. The result is the position of the
            // first section with the same section value.
            if (it.section == entities[entityIndex].section) {
                matches.add(it)
            }
        }
        return if (matches.isNotEmpty()) sections.indexOf(matches.first()) else -1
    }

    fun indexEntity(entity: Entity): Int {
        val matches = ArrayList<Entity>()
        entities.forEach {
            // Matching uses equals, so the result is the position of the first entity equal to the
            // argument.
            if (it == entity) {
                matches.add(it)
            }
        }
        return if (matches.isNotEmpty()) entities.indexOf(matches.first()) else -1
    }

    /**
     * Closes the [DlyXmlDataProvider].
     */
    fun release() {
        synchronized(this){
            // The handle came from the archive, so it is freed before the archive is closed.
            // Resetting it to zero makes a second release skip this step.
            if(subFileHandle > 0) {
                JNICore.releaseSubFile(subFileHandle)
                subFileHandle = 0
            }
            val dataProvider = dlyData.get()
            if (dataProvider != null) {
                // Closes the archive for every other object that shares this DLYDataProvider.
                dataProvider.close()
            }
        }
        dlyData.clear()
        restoredData = null
        (allentities as MutableList<Entity>).clear()
        entities = emptyList()
        sections = emptyList()
    }


    constructor(parcel: Parcel) : this(parcel.readParcelable<DLYDataProvider>(DLYDataProvider::class.java.classLoader))

    /**
     * Holds the restored archive provider strongly until release, since nothing else holds it.
     */
    private constructor(restored: DLYDataProvider?) : this(WeakReference(restored)) {
        restoredData = restored
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only the archive provider is parcelled (null once released or collected). The parsed lists
     * are rebuilt when it is restored.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        // If this is null, a restore gets an empty reference and leaves every list empty.
        val dataProvider = dlyData.get()
        parcel?.writeParcelable(dataProvider, flags)
    }

    companion object CREATOR : Parcelable.Creator<DlyXmlDataProvider> {
        override fun createFromParcel(parcel: Parcel): DlyXmlDataProvider {
            return DlyXmlDataProvider(parcel)
        }

        override fun newArray(size: Int): Array<DlyXmlDataProvider?> {
            return arrayOfNulls(size)
        }
    }
}
