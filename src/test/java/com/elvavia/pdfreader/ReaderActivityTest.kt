/*
 * Builds a SampleReader on a file, checks how the activity came up, then ends its lifecycle and
 * checks that the reader reported its exit.
 */
package com.elvavia.pdfreader

import android.app.Application
import android.widget.TextView
import com.elvavia.adeliverycore.stub.Packer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * The reader opened as the app opens it (an intent for ReaderActivity, whose delegate is set as
 * the activity is created): on a plain PDF file, and on an archive that may not be read here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReaderActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun opensPlainPdf() {
        // Three texts make three pages, the count checked below.
        val reader = SampleReader(samplePdf(File(app.filesDir, "sample.pdf"), "First", "Second", "Third"))

        assertFalse(reader.activity.isFinishing)
        assertEquals(3, reader.pdf.pspdffragment.pageCount)
        assertEquals("Page 1", reader.activity.findViewById<TextView>(R.id.textpage).text.toString())
        // The normal way out is pause, stop, destroy, and exited is checked only after it.
        reader.controller.pause().stop().destroy()
        assertTrue(reader.exited)
    }

    @Test
    fun archiveNotActivatedForThisDeviceIsNotOpened() {
        val archive = File(app.filesDir, "101.dly")
        // Packs the sample directory into an archive named 101.dly.
        Packer.pack(File("stubs/sample/101"), archive)

        val reader = SampleReader(archive)
        // The activity is already finishing right after it starts, and destroy alone is enough for
        // the exit to be reported.
        assertTrue(reader.activity.isFinishing)
        reader.controller.destroy()
        assertTrue(reader.exited)
    }
}
