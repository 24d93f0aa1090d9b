/*
 * Builds a media-style notification for a media session. It activates the session, recreates a
 * low-importance silent channel on Android O and later, and fills the title, text, subtext and
 * icon from the description in the session's current metadata. It adds three actions: rewind, the
 * action passed in, and fast forward, all shown in the compact view. The builder is returned
 * unposted, so the caller can change it further and show it.
 */
package com.elvavia.bonuskit.audio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver

import com.elvavia.bonuskit.R

class NotificationStyleHelper {
    companion object {
        /**
         * The same id names both the channel and the builder, so they have to stay equal.
         */
        const val channelId = "bonuskit_channel_01"

        fun from(context: Context, mediaSession: MediaSessionCompat, action:  NotificationCompat.Action): NotificationCompat.Builder {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            mediaSession.isActive = true
            val controller = mediaSession.controller
            // The description is read from the session's current metadata, so metadata must
            // already be set on the session before this is called.
            val metadata = controller.metadata
            val description = metadata.description


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is deleted and created again on each call, so its description
                // follows the current metadata; MIN importance, no badge and no sound keep it
                // quiet.
                notificationManager.deleteNotificationChannel(channelId)
                val mChannel = NotificationChannel(channelId, "bonuskit_channel", NotificationManager.IMPORTANCE_MIN)
                mChannel.description = description.toString()

                mChannel.setShowBadge(false)
                mChannel.setSound(null, null)

                notificationManager.createNotificationChannel(mChannel)
            }

            // Media Style
            val rewind  = NotificationCompat.Action(
                android.R.drawable.ic_media_rew, "Rewind",
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_REWIND))

            val fastForward  = NotificationCompat.Action(
                android.R.drawable.ic_media_ff, "FAST",
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_FAST_FORWARD))

            // Indices 0, 1 and 2 follow the addAction order below: rewind, the caller's action,
            // then fast forward.
            val style = MediaStyle()
                .setShowActionsInCompactView(0,1, 2)
                .setMediaSession(mediaSession.sessionToken)

            // Dismissing the notification sends a STOP media-button event through
            // MediaButtonReceiver; tapping it opens the session's activity.
            val builder = NotificationCompat.Builder(context, channelId)
            builder
                .setContentTitle(description.title)
                .setContentText(description.subtitle)
                .setSubText(description.description)
                .setLargeIcon(description.iconBitmap)
                .setContentIntent(controller.sessionActivity)
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(rewind)
                .addAction(action)
                .addAction(fastForward)
                .setStyle(style)
                .setColorized(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setSound(null)
                .setVibrate(longArrayOf(0L))

            return builder
        }
    }

}
