/*
 * Foreground service for playback. Each start command gets or creates the controller's media
 * session and passes the intent to MediaButtonReceiver so media-button presses reach that session.
 * It then makes sure the low-importance channel exists and posts an ongoing MediaStyle
 * notification with the controller's current title and artist. Binding is not supported. The
 * companion gives the phone-exit path, which closes playback before stopping the service.
 */
package com.evmetor.auto.media

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver

/** Keeps playback in the foreground with the media notification, and takes media buttons. */
class EvmeTorMediaService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val session = EvmeTorMediaController.ensureSession(this)
        // handleIntent ignores intents that are not media-button intents, so a plain start only
        // refreshes the notification.
        MediaButtonReceiver.handleIntent(session, intent)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Phát nhạc", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(EvmeTorMediaController.currentTitle)
            .setContentText(EvmeTorMediaController.currentArtist)
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(session.sessionToken))
            .setOngoing(true)
            .build()
        // Repeated starts replace the notification under the same id.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "evmetor_media"
        private const val NOTIFICATION_ID = 1

        /** Closes playback and stops the service when the phone app exits outside a car session. */
        fun closeWhenPhoneExits(context: Context) {
            EvmeTorMediaController.closePlayback(context)
            context.stopService(Intent(context, EvmeTorMediaService::class.java))
        }
    }
}
