/*
 * Drives the whole app through AppHost's command loop. page() feeds the host its lines as standard
 * input and runs check functions between them, while a lifecycle listener records the MainActivity
 * and whichever activity is in front. The tests open document 101 at its bonus page and play its
 * audio bonuses from the remote button and the bonus list, checking the kit's state, the player
 * views, the notification and the article's highlighting. After the reader is left, the kit must
 * have released its player and its remote button. Statics are reset before each test so that every
 * run starts like a new process.
 */
package com.elvavia.bonuskit

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.bonuskit.audio.AudioBonusController
import com.elvavia.bonuskit.audio.SoundController
import com.elvavia.bonuskit.audio.UIPlayerAudioFragment
import com.elvavia.bonuskit.audio.browserCompat
import com.elvavia.bonuskit.audio.controllerCompat
import com.elvavia.bonuskit.audio.metaData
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The audio bonus jobs from the app's start, through the start command's host and the stand-in
 * server: the page downloads and opens the sample document 101, whose two audio bonuses (tone.wav,
 * 20 s, and the follow-text reading.wav, 3 s, in the archive's xmlcontentv3.dat) belong to page 4
 * and its article 3.
 */
@RunWith(RobolectricTestRunner::class)
class AudioBonusJobTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private lateinit var front: Activity
    /**
     * Read on each use, from the MainActivity that the current page() run created.
     */
    private val bonusKit get() = main.bonus.getBonusController()

    /** A new process: the catalog and the documents folder, which the app keeps in statics. */
    @Before
    fun newProcess() {
        Document.documentsFolderRootPath = null
        // The catalog singleton sits in a private static field, so reflection sets it to null.
        CatalogManager::class.java.getDeclaredField("default_").apply { isAccessible = true }.set(null, null)
    }

    /**
     * The start command with the page's lines after its start; a check (a function) runs once the
     * line before it has settled, on the activities of that moment.
     */
    private fun page(vararg steps: Any) {
        // Registered before the host starts, so that the MainActivity it creates and every
        // activity resumed later are both caught.
        app.registerActivityLifecycleCallbacks(object : ReaderActivityCycleLifeListener() {
            override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
                (activity as? MainActivity)?.let { main = it }
            }

            override fun onActivityResumed(activity: Activity?) {
                front = activity!!
            }
        })
        // Hands the host its lines one byte at a time; a function step runs only when the host has
        // read all of the line before it.
        val lines = object : InputStream() {
            val next = ArrayDeque(steps.toList())
            var line = ByteArray(0)
            var read = 0

            override fun read(): Int {
                // Loops until a line has bytes left: a function step runs and the loop goes on, a
                // text step becomes the next line with its newline, and an empty queue ends the
                // stream with -1. For steps ("a", f), reads give 'a' and '\n', then f runs, then
                // -1.
                while (read == line.size) {
                    when (val step = next.removeFirstOrNull() ?: return -1) {
                        is Function0<*> -> step()
                        else -> line = "$step\n".toByteArray().also { read = 0 }
                    }
                }
                return line[read++].toInt()
            }
        }
        // Standard input is swapped only for the host's run and put back in finally, so a failing
        // check leaves later tests with the real stream.
        val stdin = System.`in`
        System.setIn(lines)
        try {
            // Returns once the lines run out, which lets the first test assert after page() has
            // returned.
            AppHost().host()
        } finally {
            System.setIn(stdin)
        }
    }

    /**
     * Returns the lambda unchanged, so a step in page()'s list reads as a check.
     */
    private fun check(check: () -> Unit) = check

    /**
     * The remote button's grandparent is the RemoteView; null when the front activity shows no
     * such button.
     */
    private fun remote(): RemoteView? = front.findViewById<View>(R.id.btn_remote)?.parent?.parent as? RemoteView

    /** The files the kit extracted the audio to, in the temporary files' folder (on Android the app's cache). */
    private fun extracted() =
        File(System.getProperty("java.io.tmpdir")).listFiles { file -> file.name.startsWith("tmp-bonus-101.dly-tone.wav") }!!.toList()

    /**
     * The kit's playback position in milliseconds, which is why a 15 s seek is checked against
     * 15_000..17_999.
     */
    private fun position() = metaData!!.getLong("CurrentPos")

    private fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun pageBonusesPlayFromTheRemoteButtonOneAfterTheOther() {
        // Earlier extractions are deleted first, so the content check below can only match this
        // run's file.
        extracted().forEach { it.delete() }
        val tone = File("stubs/sample/101/xmlcontentv3/Bonus/tone.wav").readBytes()
        lateinit var remote: RemoteView
        lateinit var kit: AudioBonusController

        // Each check runs once the line before it has been read: after seeking to 15 s the
        // position must lie in 15_000..17_999 ms, and prev must bring it into 5_000..9_999, short
        // of the track's start.
        page(TOKEN, "documentMainAction @101", "documentMainAction @101", "click button2",
            check { assertTrue(front is ReaderActivity && remote() == null) },
            // The last page, the bonuses'.
            "seek seekBar 100",
            check {
                // The remote and the kit are kept, so the asserts after page() can still reach
                // them once the reader is gone.
                remote = remote()!!
                kit = bonusKit
                assertTrue(remote.isShown)
                assertEquals(listOf("Concert preview", "The concerts, read aloud"), kit.data().map { it["title"] })
            },
            "click btn_remote",
            check {
                // The remote button has opened the bonus list, with the first bonus active and its
                // preview fragment shown.
                val list = front as BonusActivity
                assertEquals("Concert preview", list.findViewById<TextView>(R.id.toolbar_title).text.toString())
                assertEquals(View.VISIBLE, list.findViewById<ImageView>(R.id.cover).visibility)
                assertEquals(listOf(true, false), activeRows())
                assertTrue(list.supportFragmentManager.fragments.single() is UIPlayerAudioFragment)
                // The reader keeps the kit open: no close item.
                assertFalse(shadowOf(list).optionsMenu.findItem(R.id.close).isVisible)
                // The first bonus's audio, taken from the archive, is ready in the playback service.
                assertEquals(ComponentName(app, SoundController::class.java), browserCompat!!.serviceComponent)
                // Compares file contents, so only a complete copy of tone.wav taken from the
                // archive counts.
                assertTrue(extracted().any { it.readBytes().contentEquals(tone) })
                assertEquals(PlaybackStateCompat.STATE_PAUSED, kit.currentState)
            },
            "click play",
            check {
                assertEquals(PlaybackStateCompat.STATE_PLAYING, kit.currentState)
                assertTrue(front.findViewById<View>(R.id.play).isSelected)
                assertEquals("00:20", front.findViewById<TextView>(R.id.duration).text.toString())
                assertEquals("Concert preview", shown().single().extras.getString(Notification.EXTRA_TITLE))
            },
            "seek seek 15",
            check { assertTrue(position() in 15_000..17_999) },
            "click prev",
            check { assertTrue(position() in 5_000..9_999) },
            "click play",
            check {
                assertEquals(PlaybackStateCompat.STATE_PAUSED, kit.currentState)
                val paused = position()
                // With the clock run on by 2 s, a paused position does not move.
                idle(2000)
                assertEquals(paused, position())
            },
            "click play", "seek seek 19",
            check {
                // At its end the next bonus plays, to its end: the last one, so playback stops.
                idle(2000)
                // The seek to 19 s of the 20 s tone leaves it ending within these 2 s, so the
                // second row becomes active.
                assertEquals(listOf(false, true), activeRows())
                // The second bonus follows because continuous play is still on here; the click
                // further down turns it off.
                assertEquals(PlaybackStateCompat.STATE_PLAYING, kit.currentState)
                idle(4000)
                assertEquals(PlaybackStateCompat.STATE_STOPPED, kit.currentState)
                // 3000 ms is the whole of the 3 s follow-text track: playback stopped at its end
                // and the position stays there.
                assertEquals(3000L, position())
                assertEquals(listOf(false, true), activeRows())
                assertTrue(shown().isEmpty())
            },
            "click continuous",
            check { assertFalse(front.findViewById<View>(R.id.continuous).isSelected || kit.playInContinuous) },
            "back",
            check { assertTrue(front is ReaderActivity && remote.isShown && browserCompat!!.isConnected) },
            "back")

        // Leaving the reader released the player and took the remote button away.
        assertNull(browserCompat)
        // The controller static is cleared as well, and the remote has been detached from its
        // parent.
        assertNull(controllerCompat)
        assertNull(remote.parent)
        assertTrue(kit.data().isEmpty())
    }

    @Test
    fun followTextBonusHighlightsItsArticlesTimeCode() {
        lateinit var article: WebView
        // btnArticle opens the last page's article, entity 3, which the follow-text bonus belongs
        // to.
        page(TOKEN, "documentMainAction @101", "documentMainAction @101", "click button2", "seek seekBar 100",
            "click btnArticle",
            check {
                val reader = front as ReaderActivity
                assertEquals("3", reader.fragarticle.entityIdToRestore)
                // The WebView of the first article row, kept so the JavaScript it runs later can
                // be read.
                article = reader.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).findViewById(R.id.webview)
                assertTrue(remote()!!.isShown)
            },
            "click btn_remote", "row recyclerview 1",
            // Back to the article while the follow-text bonus plays.
            "back",
            check {
                // While the follow-text bonus plays, the article is asked to highlight a time
                // code; after 4 s the 3 s track has ended and the highlight is hidden.
                assertTrue(shadowOf(article).lastEvaluatedJavascript.startsWith("rxe.highlightTimecode("))
                idle(4000)
                assertEquals("rxe.hideHighlight();", shadowOf(article).lastEvaluatedJavascript)
            },
            "back")
    }

    /**
     * Reads the list of the activity in front, which has to be a bonus list at that point.
     */
    private fun activeRows() = activeRows(front.findViewById(R.id.recyclerview))

    private companion object {
        // The host line that sets an anonymous token, not signed in, together with a selected
        // store.
        const val TOKEN = """tokenChange {"token":"anonymous-token","isAuthentified":false,"storeSelected":{"id":3,"label":"Kiosque"}}"""
    }
}
