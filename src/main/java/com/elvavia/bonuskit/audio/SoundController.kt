/*
 * A bound media browser service that offers nothing to browse. Clients reach only its
 * MediaSessionCompat, whose SessionCallback owns one MediaPlayer at a time. Every command checks
 * player and the prepared flag first, so a command sent before a file is loaded returns without
 * effect. onPlay prepares the file on demand. The main-thread ticker runs from onPlay until the
 * next pause, stop, track end, new file or destroy. Stop and completion both leave through
 * onTrackEnd, which publishes STOPPED and drops the notification but keeps the prepared player for
 * another play.
 */
package com.elvavia.bonuskit.audio

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import com.elvavia.logger.Logger

import java.io.IOException

/**
 * The playback service that AudioBonusController connects to through MediaBrowserCompat. Its media
 * session plays one audio file at a time with a MediaPlayer: playFromUri loads the file and its
 * "title" extra, prepare readies it, and play, pause, rewind, fastForward (10 s), seekTo and stop
 * act on it. While a track plays the metadata (duration, "CurrentPos" in ms, title) is published
 * about every second, and the service stays in the foreground with its media notification. A
 * track that ends leaves the session STOPPED.
 */
class SoundController : MediaBrowserServiceCompat() {

    private lateinit var mediaSession: MediaSessionCompat
    /**
     * Null before the first playFromUri and after releasePlayer, which a failed setDataSource also
     * calls.
     */
    private var player: MediaPlayer? = null
    /**
     * True only between a successful prepare and the next release. It gates every call that needs
     * a ready player and keeps prepare from running twice.
     */
    private var prepared = false
    private var title = ""
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Publishes and then reschedules itself, so a single run starts a loop that only
     * removeCallbacks ends.
     */
    private val ticker = object : Runnable {
        override fun run() {
            publishMetadata()
            handler.postDelayed(this, TICK)
        }
    }

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSessionCompat(this, TAG).apply {
            setCallback(SessionCallback())
            // The NONE state carries position 0 because nothing is prepared yet.
            setPlaybackState(playbackState(PlaybackStateCompat.STATE_NONE))
        }
        // Publishing the token is what lets MediaBrowserCompat clients connect and get a
        // controller for this session.
        sessionToken = mediaSession.sessionToken
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The media buttons (notification actions, headset) arrive here from MediaButtonReceiver.
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Every client gets the same root, so no connection is refused.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot =
        BrowserRoot(ROOT, null)

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        result.sendResult(mutableListOf())
    }

    override fun onDestroy() {
        // The ticker is removed first. Left posted, it would keep rescheduling itself on the
        // destroyed service.
        handler.removeCallbacks(ticker)
        releasePlayer()
        // stopForeground removes only a foreground notification. A paused notification was posted
        // with notify, so it is cancelled by id next.
        stopForeground(true)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
        mediaSession.isActive = false
        mediaSession.release()
        super.onDestroy()
    }

    private inner class SessionCallback : MediaSessionCompat.Callback() {

        override fun onPlayFromUri(uri: Uri, extras: Bundle?) {
            // The previous loop and player go first, and releasing also resets prepared, so the
            // new file must be prepared again.
            handler.removeCallbacks(ticker)
            releasePlayer()
            title = extras?.getString("title") ?: ""
            player = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                setOnCompletionListener { onTrackEnd() }
                // The new position is published once the seek has taken effect. STOPPED is not
                // sent again: each STOPPED moves a continuous controller to the next bonus.
                setOnSeekCompleteListener {
                    // The state is set again only to refresh the position it carries. For example,
                    // a seek while PAUSED republishes PAUSED at the new position.
                    val state = mediaSession.controller.playbackState.state
                    if (state != PlaybackStateCompat.STATE_STOPPED) setState(state)
                    publishMetadata()
                }
            }
            try {
                // Only the source is set here. Preparing is left to onPrepare or to the first
                // onPlay.
                player?.setDataSource(this@SoundController, uri)
            } catch (e: IOException) {
                Logger.log(Log.ERROR, e.localizedMessage ?: "")
                // A failed source leaves player null, so later commands return early until the
                // next playFromUri.
                releasePlayer()
            }
            // NONE is published whether or not the source was set. No metadata is published until
            // preparing succeeds.
            setState(PlaybackStateCompat.STATE_NONE)
        }

        override fun onPrepare() {
            val player = player ?: return
            // Repeat calls return at once, which lets onPlay call this every time.
            if (prepared) return
            try {
                // prepare() is the blocking form: it returns only once the file is ready or has
                // failed.
                player.prepare()
                prepared = true
                setState(PlaybackStateCompat.STATE_PAUSED)
                publishMetadata()
            } catch (e: IOException) {
                // On failure prepared stays false and the state stays NONE, so onPlay returns
                // without starting.
                Logger.log(Log.ERROR, e.localizedMessage ?: "")
            }
        }

        override fun onPlay() {
            // Prepares first, so a client may send play without a prior prepare.
            onPrepare()
            val player = player ?: return
            if (!prepared) return
            player.start()
            setState(PlaybackStateCompat.STATE_PLAYING)
            // Any running loop is removed before run starts a new one, so repeated plays never
            // leave two loops posting. run also publishes the position at once.
            handler.removeCallbacks(ticker)
            ticker.run()
            showNotification(true)
        }

        override fun onPause() {
            val player = player ?: return
            if (!prepared) return
            // pause() is called only on a playing player. A paused or completed player just gets
            // PAUSED published.
            if (player.isPlaying) player.pause()
            handler.removeCallbacks(ticker)
            setState(PlaybackStateCompat.STATE_PAUSED)
            publishMetadata()
            showNotification(false)
        }

        /**
         * At 4000 ms, a rewind asks for -6000 and onSeekTo clamps it to 0. At 55000 ms of a 60000
         * ms track, fast forward asks for 65000 and lands on 60000.
         */
        override fun onRewind() = seekBy(-STEP)

        override fun onFastForward() = seekBy(STEP)

        override fun onSeekTo(pos: Long) {
            val player = player ?: return
            if (!prepared) return
            // The position is clamped to 0..duration in ms before narrowing to Int. The seek is
            // asynchronous, and the seek-complete listener publishes where it landed.
            player.seekTo(pos.coerceIn(0, player.duration.toLong()).toInt())
        }

        override fun onStop() {
            val player = player ?: return
            if (prepared && player.isPlaying) player.pause()
            // The player is kept prepared at 0 rather than released, so a later play starts the
            // track again.
            if (prepared) player.seekTo(0)
            // onTrackEnd publishes STOPPED at once. The later seek completion then republishes
            // metadata at 0 but leaves STOPPED as it is.
            onTrackEnd()
        }

        private fun seekBy(delta: Long) {
            val player = player ?: return
            if (!prepared) return
            onSeekTo(player.currentPosition + delta)
        }
    }

    /**
     * The player is not released here, so prepared stays true and a later onPlay restarts the
     * track. stopSelf ends only the started state, and a bound controller keeps the service alive.
     */
    private fun onTrackEnd() {
        handler.removeCallbacks(ticker)
        setState(PlaybackStateCompat.STATE_STOPPED)
        publishMetadata()
        stopForeground(true)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
        stopSelf()
    }

    private fun playbackState(state: Int): PlaybackStateCompat {
        // The position is read from the player only once it is prepared. Before that, and after
        // release, 0 is reported.
        val position = if (prepared) player?.currentPosition?.toLong() ?: 0L else 0L
        return PlaybackStateCompat.Builder()
            .setActions(ACTIONS)
            .setState(state, position, 1f)
            .build()
    }

    private fun setState(state: Int) {
        mediaSession.setPlaybackState(playbackState(state))
    }

    private fun publishMetadata() {
        val player = player ?: return
        if (!prepared) return
        // CurrentPos is a custom long key rather than a standard METADATA_KEY, so only clients
        // that know that name read it.
        mediaSession.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.duration.toLong())
                .putLong(CURRENT_POS, player.currentPosition.toLong())
                .build()
        )
    }

    /**
     * Playing keeps the service started and in the foreground. A pause leaves the notification but
     * stops the service, which then ends once the controller disconnects.
     */
    private fun showNotification(playing: Boolean) {
        // The action offered is the opposite of the new state. Each one comes back as a media
        // button through onStartCommand.
        val action = if (playing)
            NotificationCompat.Action(
                android.R.drawable.ic_media_pause, "Pause",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE)
            )
        else
            NotificationCompat.Action(
                android.R.drawable.ic_media_play, "Play",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY)
            )
        val notification = NotificationStyleHelper.from(this, mediaSession, action).build()
        if (playing) {
            // The service starts itself so it outlives client unbinding. startForeground must
            // follow startForegroundService promptly, which is why the two calls are adjacent.
            ContextCompat.startForegroundService(this, Intent(this, SoundController::class.java))
            startForeground(NOTIFICATION_ID, notification)
        } else {
            // false keeps the notification visible after the service leaves the foreground. notify
            // then swaps in the Play action under the same id.
            stopForeground(false)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification)
            stopSelf()
        }
    }

    private fun releasePlayer() {
        player?.release()
        player = null
        prepared = false
    }

    companion object {
        private const val TAG = "SoundController"
        private const val ROOT = "bonuskit_root"
        private const val CURRENT_POS = "CurrentPos"
        /**
         * One id serves the foreground notification, the paused notify and both cancels, so they
         * always refer to the same notification.
         */
        private const val NOTIFICATION_ID = 4201
        private const val TICK = 1000L
        private const val STEP = 10_000L
        /**
         * The same action set is advertised in every state, whether or not a track is loaded.
         */
        private const val ACTIONS = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or
                PlaybackStateCompat.ACTION_REWIND or PlaybackStateCompat.ACTION_FAST_FORWARD or
                PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_PLAY_FROM_URI or
                PlaybackStateCompat.ACTION_PREPARE
    }
}
