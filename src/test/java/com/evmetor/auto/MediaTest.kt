/*
 * Tests drive the media controller from several entry points and check the script the car WebView
 * or phone WebView last evaluated. The entry points are the car bridge, the media session's
 * callback, the media service and key events. Each action is followed by idle() so that posted
 * work runs before the script is read. Whether the main looper is idle shows whether a call posted
 * anything or was dropped. Reflection is used to reach the session's stored metadata and callback,
 * so transport calls go straight to the session.
 */
package com.evmetor.auto

import android.content.Intent
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import android.webkit.WebView

import androidx.core.app.NotificationCompat

import com.evmetor.auto.media.EvmeTorMediaController
import com.evmetor.auto.media.EvmeTorMediaService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MediaTest : CarTest() {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only the most recent script is kept, so each check has to come right after the idle() that
     * ran the action and before anything else evaluates.
     */
    private fun lastCarScript() = shadowOf(car.carWebView).lastEvaluatedJavascript

    /**
     * True when no work is queued on the main looper, which is how the tests prove that a call was
     * swallowed instead of posted.
     */
    private fun nothingPosted() = shadowOf(Looper.getMainLooper()).isIdle

    // Robolectric does not carry MediaController calls through to the session, so the tests hand
    // them to the session's own callback and read what the session was given.
    private fun sessionPart(session: MediaSessionCompat, name: String): Any =
        ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(session, "mImpl"), name)

    /**
     * Calling this callback's methods directly stands in for a controller sending play, stop,
     * search or button events.
     */
    private fun sessionCallback(session: MediaSessionCompat) =
        sessionPart(session, "mCallback") as MediaSessionCompat.Callback

    @Test
    fun mediaStateSessionServiceAndButtons() {
        car.bridge.updateMediaState("Bài hát", "Ca sĩ", true)
        idle()
        // A bridge update followed by idle() leaves the session that ensureSession returns holding
        // the title as metadata and STATE_PLAYING.
        val session = EvmeTorMediaController.ensureSession(app)
        val metadata = sessionPart(session, "mMetadata") as MediaMetadataCompat
        assertEquals("Bài hát", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.controller.playbackState.state)
        // The state update also starts the media service.
        val started = shadowOf(app).nextStartedService
        assertEquals(EvmeTorMediaService::class.java.name, started.component!!.className)

        val button = Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))
        // Building the service with a media-button intent and running startCommand makes it post a
        // foreground notification whose title matches the session's.
        val service = Robolectric.buildService(EvmeTorMediaService::class.java, button).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Bài hát", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        // The NEXT key event is consumed, and after idle() it reaches the car page as a 'next'
        // media action.
        assertTrue(sessionCallback(session).onMediaButtonEvent(button))
        idle()
        assertTrue(lastCarScript().contains("evmetor-media-action', { detail: 'next'"))

        // The extras argument is null. The search query comes out as an assistant-start event
        // whose text is the query with a word put in front of it.
        sessionCallback(session).onPlayFromSearch("Sơn Tùng", null)
        idle()
        assertTrue(lastCarScript().contains("evmetor-assistant-start', {detail: {\"text\":\"Phát Sơn Tùng\"}"))
    }

    @Test
    fun sessionStopInPhoneOnlySessionClosesPlayback() {
        // The car is destroyed first, so the phone activity holds the only WebView.
        car.destroy()
        val phone = Robolectric.buildActivity(MainActivity::class.java).setup()
        val phoneWeb = shadowOf(phone.get()).contentView as WebView
        EvmeTorMediaController.updateState(app, "Bài hát", "Ca sĩ", true)
        idle()
        val session = EvmeTorMediaController.ensureSession(app)

        // On stop, the phone WebView loads about:blank, the session turns inactive and the service
        // is stopped.
        sessionCallback(session).onStop()
        assertEquals("about:blank", shadowOf(phoneWeb).lastLoadedUrl)
        assertFalse(session.isActive)
        assertEquals(EvmeTorMediaService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Once stopped, later updates are ignored: the title stays as it was and nothing is
        // posted.
        EvmeTorMediaController.updateState(app, "Khác", "Ca sĩ", true)
        assertEquals("Bài hát", EvmeTorMediaController.currentTitle)
        assertTrue(nothingPosted())
        phone.destroy()
    }

    @Test
    fun hardwareKeysMappedUnmappedRepeatsAndCenterOnlyWithCar() {
        // Key events pass through the car presentation window's callback, as hardware keys would.
        val keys = car.screen.presentation!!.window!!.callback
        assertTrue(keys.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS)))
        idle()
        assertTrue(lastCarScript().contains("evmetor-media-action', { detail: 'prev'"))
        // An unmapped key returns false, so the event is not consumed.
        assertFalse(EvmeTorMediaController.handleHardwareKeyCode(KeyEvent.KEYCODE_A))
        assertTrue(EvmeTorMediaController.handleHardwareKeyCode(KeyEvent.KEYCODE_DPAD_CENTER))
        idle()
        assertTrue(lastCarScript().contains("evmetor-assistant-start"))
        // A call with a second argument of 1 is still consumed but posts nothing, unlike the first
        // press above.
        assertTrue(EvmeTorMediaController.handleHardwareKeyCode(KeyEvent.KEYCODE_VOICE_ASSIST, 1))
        assertTrue(nothingPosted())
        car.destroy()
        idle()
        // With the car gone, DPAD_CENTER is no longer handled.
        assertFalse(EvmeTorMediaController.handleHardwareKeyCode(KeyEvent.KEYCODE_DPAD_CENTER))
    }

    @Test
    fun mediaActionsDuringVoiceCapture() {
        car.bridge.updateMediaState("Bài hát", "Ca sĩ", true)
        EvmeTorMediaController.dispatchMediaAction("play")
        idle()
        // Each capture is keyed by its own token object, and finishVoiceCapture is given the same
        // one.
        val first = Any()
        EvmeTorMediaController.pauseForVoiceCapture(first) {}
        // While a capture is open, toggle and play are both dropped, but an explicit pause still
        // goes through.
        EvmeTorMediaController.dispatchMediaAction("toggle")
        EvmeTorMediaController.dispatchMediaAction("play")
        assertTrue(nothingPosted())
        EvmeTorMediaController.dispatchMediaAction("pause")
        idle()
        assertTrue(lastCarScript().contains("evmetor-media-action', { detail: 'pause'"))
        // Finishing a capture after the user paused resumes nothing.
        EvmeTorMediaController.finishVoiceCapture(first)
        assertTrue(nothingPosted())

        val second = Any()
        EvmeTorMediaController.pauseForVoiceCapture(second) {}
        // Here nothing but a toggle came during the capture, so finishing it resumes playback with
        // 'play'.
        EvmeTorMediaController.dispatchMediaAction("toggle")
        assertTrue(nothingPosted())
        EvmeTorMediaController.finishVoiceCapture(second)
        idle()
        assertTrue(lastCarScript().contains("evmetor-media-action', { detail: 'play'"))
    }

    @Test
    fun updateStateDropsRepeatedReports() {
        EvmeTorMediaController.updateState(app, "Lặp lại", "", false)
        idle()
        // A report with the same title and playing flag but a different artist posts nothing.
        // Changing the playing flag does post.
        EvmeTorMediaController.updateState(app, "Lặp lại", "YouTube Trực Tiếp", false)
        assertTrue(nothingPosted())
        EvmeTorMediaController.updateState(app, "Lặp lại", "", true)
        assertFalse(nothingPosted())
    }
}
