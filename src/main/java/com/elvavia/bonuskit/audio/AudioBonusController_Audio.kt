/*
 * Plays one audio URI through a media browser connection to the SoundController service and
 * reports the playback position of the current bonus back to the AudioBonusController's closure.
 * The browser, the controller, the last metadata and both callbacks are shared top-level state;
 * initAudioMediaPlayer sets them and releaseMedia clears them, so only one connection is held at a
 * time. The order is: release the old state, build the callbacks, create the browser and connect;
 * onConnected then builds the controller, registers the controller callback, plays the URI and
 * prepares it. Playback-state changes update currentState, and a stop during continuous play calls
 * next(), which starts the following bonus after one second.
 */
package com.elvavia.bonuskit.audio

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import com.elvavia.logger.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Set by initAudioMediaPlayer and onConnected, and reset to null by releaseMedia.
 */
var browserCompat: MediaBrowserCompat? = null
var controllerCompat : MediaControllerCompat? = null
/**
 * The last metadata seen by the controller callback; metaData() hands it to the UI delegate for
 * the current time and duration.
 */
var metaData: MediaMetadataCompat? = null
var mediaBrowserCompatConnectionCallback: MediaBrowserCompat.ConnectionCallback? = null
var mediaControllerCompatCallback: MediaControllerCompat.Callback? = null


internal fun AudioBonusController.initAudioMediaPlayer(uri: Uri, title: String) {
    // With no delegate or context left, nothing is released or started.
    val context = this.delegate?.get()?.context() ?: return

    // Relinquish resources and stop listening for changes
    releaseMedia()

    // onConnected registers this callback, so it must exist before connect() is called below.
    mediaControllerCompatCallback = initMediaControllerCallback(this)
    mediaBrowserCompatConnectionCallback = initMediaBrowserCallback(this, title, uri, context)

    browserCompat = MediaBrowserCompat(
        context,
        ComponentName(context, SoundController::class.java),
        mediaBrowserCompatConnectionCallback,
        Bundle()
    )
    // Connecting is asynchronous; the result arrives later in onConnected or onConnectionFailed.
    browserCompat?.connect()
}


private fun initMediaControllerCallback(controller: AudioBonusController): MediaControllerCompat.Callback {
    return object : MediaControllerCompat.Callback(){
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            super.onPlaybackStateChanged(state)
            if (state == null) return
            controller.currentState = state.state
            // For example, with continuous play on, a STOPPED state at the end of bonus 2 makes
            // next() move to bonus 3.
            if (controller.currentState == PlaybackStateCompat.STATE_STOPPED && controller.playInContinuous) {
                controller.next()
            }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            metaData = metadata
            super.onMetadataChanged(metadata)
            metaData ?: return

            if (controller.bonuses.isEmpty()) return

            // The "CurrentPos" value becomes -1 once playback has stopped, which is the same -1
            // that releaseMedia sends, so the closure sees -1 whenever nothing is playing.
            val time = metaData!!.getLong("CurrentPos").let {
                if (controller.currentState == PlaybackStateCompat.STATE_STOPPED) -1L
                else it
            }
            // This bounds check skips the closure when currentPosition points past the list.
            if (controller.currentPosition < controller.bonuses.size)
                   controller.closure?.invoke(time, controller.bonuses[controller.currentPosition])
        }
    }
}


private fun initMediaBrowserCallback(controller: AudioBonusController, title: String, dataSourceUri: Uri, context: Context): MediaBrowserCompat.ConnectionCallback {
    return object : MediaBrowserCompat.ConnectionCallback(){

        override fun onConnected() {
            super.onConnected()

            // Bundle extra
            val bundle = Bundle()
            bundle.putString("title", title)


            try {
                // A release before the connection completed leaves no browser to control.
                val browser = browserCompat ?: return
                // The session token is only available after the connection, which is why the
                // controller is built here and not in initAudioMediaPlayer.
                controllerCompat = MediaControllerCompat(context, browser.sessionToken)
                controllerCompat?.registerCallback(mediaControllerCompatCallback!!)
                controllerCompat?.transportControls?.playFromUri(dataSourceUri, bundle)
                // currentState is reset between playFromUri and prepare, so it reads NONE until
                // the first playback-state callback arrives.
                controller.currentState = PlaybackStateCompat.STATE_NONE
                controllerCompat?.transportControls?.prepare()

            } catch (e: RemoteException) {
                Logger.log(Log.ERROR, e.localizedMessage ?: "")

            } catch (e: IllegalStateException) {
                Logger.log(Log.ERROR, e.localizedMessage ?: "")
            }
        }

        override fun onConnectionSuspended() {
            super.onConnectionSuspended()
        }

        override fun onConnectionFailed() {
            super.onConnectionFailed()
            Logger.log(Log.ERROR, "Audio BonusKit connectionFailed")
        }

    }
}

/**
 * Both return null while no connection exists, so the delegate's calls do nothing.
 */
internal fun transporter() = controllerCompat?.transportControls
internal fun metaData() = metaData

internal fun AudioBonusController.releaseMedia() {
    metaData = null

    try {
        // Pause only on a connected browser; disconnect in any state, so that a connection still
        // under way is dropped too. An IllegalArgumentException is only logged.
        browserCompat?.let{
            // Pause is sent only to a connected browser, but disconnect runs in every state.
            if (it.isConnected) controllerCompat?.transportControls?.pause()
            it.disconnect()
        }
    }catch (e: IllegalArgumentException){
        Logger.log(Log.ERROR, e.localizedMessage ?: "")
    }

    // The callback is unregistered before its reference is set to null below; after that it could
    // no longer be removed.
    mediaControllerCompatCallback?.let { controllerCompat?.unregisterCallback(it)}

    currentState = PlaybackStateCompat.STATE_NONE
    mediaControllerCompatCallback = null
    mediaBrowserCompatConnectionCallback = null
    browserCompat = null
    controllerCompat = null

    // For example, with 3 bonuses and currentPosition 2, the closure receives (-1, bonus(2)); with
    // a position of -1 or 3 there is no call.
    if (currentPosition < bonuses.size && currentPosition > -1)
        closure?.invoke(-1, bonus(currentPosition))
}

internal fun AudioBonusController.next() {
    val nextPosition = currentPosition + 1
    // For example, with 5 bonuses and currentPosition 4, nextPosition is 5, so the method returns
    // and the position stays the same.
    if (nextPosition >= bonuses.size) return

    currentPosition = nextPosition
    // On the main thread, after a one-second delay, the state is set to PLAYING before runAudio
    // starts the new bonus.
    GlobalScope.launch(Dispatchers.Main) {
        delay(1000L)
        currentState = PlaybackStateCompat.STATE_PLAYING
        runAudio()

        bonusActivity?.let {
            // The activity's intent is given the new index, and onResume is called directly only
            // while the activity's window has focus.
            it.intent.putExtra("indexStart", nextPosition)
            if (it.hasWindowFocus()) it.onResume()
        }
    }
}
