package com.elvavia.bonuskit

import android.app.Activity
import android.content.ComponentName
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.bonuskit.audio.AudioBonusController
import com.elvavia.bonuskit.audio.SoundController
import com.elvavia.bonuskit.audio.UIPlayerAudioFragment
import com.elvavia.bonuskit.audio.browserCompat
import com.elvavia.bonuskit.audio.controllerCompat
import com.elvavia.datamanager.CatalogManager
import com.elvavia.datamanager.Document
import com.elvavia.pdfreader.ReaderActivity
import com.elvavia.pdfreader.ReaderActivityCycleLifeListener
import com.torvitec.application.AppHost
import com.torvitec.application.MainActivity
import java.io.File
import java.io.InputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The audio bonus job from the app's start, through the start command's host and the stand-in
 * server: the page downloads and opens the sample document 101, whose one audio bonus
 * (tone.wav, in the archive's xmlcontentv3.dat) belongs to page 4.
 */
@RunWith(RobolectricTestRunner::class)
class AudioBonusJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private lateinit var front: Activity
    private val bonusKit get() = main.bonus.getBonusController()

    /** A new process: the catalog and the documents folder, which the app keeps in statics. */
    @Before
    fun newProcess() {
        Document.documentsFolderRootPath = null
        CatalogManager::class.java.getDeclaredField("default_").apply { isAccessible = true }.set(null, null)
    }

    /**
     * The start command with the page's lines after its start; a check (a function) runs once the
     * line before it has settled, on the activities of that moment.
     */
    private fun page(vararg steps: Any) {
        app.registerActivityLifecycleCallbacks(object : ReaderActivityCycleLifeListener() {
            override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
                (activity as? MainActivity)?.let { main = it }
            }

            override fun onActivityResumed(activity: Activity?) {
                front = activity!!
            }
        })
        val lines = object : InputStream() {
            val next = ArrayDeque(steps.toList())
            var line = ByteArray(0)
            var read = 0

            override fun read(): Int {
                while (read == line.size) {
                    when (val step = next.removeFirstOrNull() ?: return -1) {
                        is Function0<*> -> step()
                        else -> line = "$step\n".toByteArray().also { read = 0 }
                    }
                }
                return line[read++].toInt()
            }
        }
        val stdin = System.`in`
        System.setIn(lines)
        try {
            AppHost().host()
        } finally {
            System.setIn(stdin)
        }
    }

    private fun check(check: () -> Unit) = check

    private fun remote(): RemoteView? = front.findViewById<View>(R.id.btn_remote)?.parent?.parent as? RemoteView

    /** The files the kit extracted the audio to, in the temporary files' folder (on Android the app's cache). */
    private fun extracted() =
        File(System.getProperty("java.io.tmpdir")).listFiles { file -> file.name.startsWith("tmp-bonus-101.dly-tone.wav") }!!.toList()

    @Test
    fun pageBonusOpensFromTheRemoteButtonAndItsAudioGoesToThePlaybackService() {
        extracted().forEach { it.delete() }
        val tone = File("stubs/sample/101/xmlcontentv3/Bonus/tone.wav").readBytes()
        lateinit var remote: RemoteView
        lateinit var kit: AudioBonusController
        lateinit var opened: Any

        page(TOKEN, "documentMainAction @101", "documentMainAction @101", "click button2",
            check { assertTrue(front is ReaderActivity && remote() == null) },
            // The last page, the bonus's.
            "seek seekBar 100",
            check {
                remote = remote()!!
                kit = bonusKit
                assertTrue(remote.isShown)
                assertEquals(listOf("Concert preview"), kit.data().map { it["title"] })
            },
            "click btn_remote",
            check {
                val list = front as BonusActivity
                assertEquals("Concert preview", list.findViewById<TextView>(R.id.toolbar_title).text.toString())
                assertEquals(View.VISIBLE, list.findViewById<ImageView>(R.id.cover).visibility)
                val row = list.findViewById<RecyclerView>(R.id.recyclerview).findViewHolderForAdapterPosition(0) as BonusViewHolder
                assertTrue(row.isSelected && row.active!!.visibility == View.VISIBLE)
                assertTrue(list.supportFragmentManager.fragments.single() is UIPlayerAudioFragment)
                // The reader keeps the kit open: no close item.
                assertFalse(shadowOf(list).optionsMenu.findItem(R.id.close).isVisible)
                opened = controllerCompat!!
            },
            "row recyclerview 0",
            check {
                // The tapped bonus's audio, taken from the archive, goes to the playback service.
                assertTrue(browserCompat!!.isConnected)
                assertEquals(ComponentName(app, SoundController::class.java), browserCompat!!.serviceComponent)
                assertNotSame(opened, controllerCompat)
                assertTrue(extracted().any { it.readBytes().contentEquals(tone) })
            },
            "click continuous",
            check { assertFalse(front.findViewById<View>(R.id.continuous).isSelected || kit.playInContinuous) },
            "back",
            // Playback goes on while reading.
            check { assertTrue(front is ReaderActivity && remote.isShown && browserCompat!!.isConnected) },
            "back")

        // Leaving the reader released the player and took the remote button away.
        assertNull(browserCompat)
        assertNull(controllerCompat)
        assertNull(remote.parent)
        assertTrue(kit.data().isEmpty())
    }

    private companion object {
        const val TOKEN = """tokenChange {"token":"anonymous-token","isAuthentified":false,"storeSelected":{"id":3,"label":"Kiosque"}}"""
    }
}
