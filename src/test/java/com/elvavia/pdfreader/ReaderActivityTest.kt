package com.elvavia.pdfreader

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import com.elvavia.adeliverycore.stub.Packer
import com.elvavia.pdfreader.delagate.ReaderDelegate
import com.elvavia.pdfreader.pdffragment.PDFFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.lang.ref.WeakReference

/**
 * The reader opened on a plain PDF file, as the app opens it: an intent for ReaderActivity, whose
 * delegate is set as the activity is created.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReaderActivityTest {

    @Test
    fun opensPlainPdf() {
        val app = RuntimeEnvironment.getApplication()
        val pdf = samplePdf(File(app.filesDir, "sample.pdf"), "First", "Second", "Third")
        val reader = object : ReaderDelegate {
            var exited = false
            override fun fileUrl(): Uri = Uri.parse(pdf.toURI().toString())
            override fun exitReader() { exited = true }
        }
        app.registerActivityLifecycleCallbacks(object : ReaderActivityCycleLifeListener() {
            override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
                (activity as? ReaderActivity)?.readerDelegate = WeakReference(reader)
            }
        })
        val intent = Intent(app, ReaderActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val controller = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup()
        val activity = controller.get()
        val pdfFragment = activity.supportFragmentManager.fragments.filterIsInstance<PDFFragment>().single()

        idleUntil { pdfFragment.pspdffragment.document != null }
        assertFalse(activity.isFinishing)
        assertEquals(3, pdfFragment.pspdffragment.pageCount)
        assertEquals("Page 1", activity.findViewById<TextView>(R.id.textpage).text.toString())

        controller.pause().stop().destroy()
        assertEquals(true, reader.exited)
    }

    @Test
    fun archiveNotActivatedForThisDeviceIsNotOpened() {
        val archive = File(RuntimeEnvironment.getApplication().filesDir, "101.dly")
        Packer.pack(File("stubs/sample/101"), archive)

        val reader = SampleReader(archive)
        assertTrue(reader.activity.isFinishing)
        reader.controller.destroy()
        assertTrue(reader.exited)
    }
}
