/*
 * Tests run the phone activity, with a car harness started only when needed. They check how old
 * addresses are moved, what the phone loads at start, and state passing between the phone and car
 * WebViews through the controller. stop() tears down whichever of the two was created.
 */
package com.evmetor.auto

import android.Manifest
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView

import com.evmetor.auto.media.EvmeTorMediaController

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneTest {

    /**
     * Only a controller is created here: tests that need the activity call setup(), and stop()
     * destroys it in either case.
     */
    private val phone = Robolectric.buildActivity(MainActivity::class.java)
    private var car: CarHarness? = null

    @After
    fun stop() {
        car?.destroy()
        phone.destroy()
    }

    /**
     * Storing the harness lets stop() destroy it. Giving it a surface is what the tests do before
     * using its WebView.
     */
    private fun startCar() = CarHarness().also { car = it; it.giveSurface() }

    private fun lastScript(web: WebView) = shadowOf(web).lastEvaluatedJavascript

    @Test
    fun oldAddressMovesToSamePathOnNewOne() {
        val web = startCar().carWebView
        val client = shadowOf(web).webViewClient
        // A finished page on port 8081 is reloaded on port 8080 with the same path, query and
        // fragment (/watch?v=1#top), and nothing is posted.
        client.onPageFinished(web, "http://localhost:8081/watch?v=1#top")
        assertEquals("http://localhost:8080/watch?v=1#top", shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)

        // A port that only starts with 8081 is not rewritten: the last loaded URL stays the same
        // and work is posted instead.
        client.onPageFinished(web, "http://localhost:80811/watch")
        assertEquals("http://localhost:8080/watch?v=1#top", shadowOf(web).lastLoadedUrl)
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle)
    }

    @Test
    fun phoneStartLoadsAppAsksForMicrophoneAndAttaches() {
        // Setup loads the local app root and asks for RECORD_AUDIO.
        val activity = phone.setup().get()
        val web = shadowOf(activity).contentView as WebView
        assertEquals("http://localhost:8080/", shadowOf(web).lastLoadedUrl)
        assertArrayEquals(
            arrayOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
        // With no car running, the YouTube session event still reaches the phone WebView.
        EvmeTorMediaController.notifyYouTubeSession(true)
        idle()
        assertTrue(lastScript(web).contains("evmetor-youtube-session', { detail: { signedIn: true"))
    }

    @Test
    fun phoneAndCarSync() {
        val phoneWeb = shadowOf(phone.setup().get()).contentView as WebView
        // State synced before the car starts is delivered once the car starts, without an idle().
        // The car WebView gets the stored state and the phone gets a connected event.
        EvmeTorMediaController.syncState("phone", "{\"song\":1}")
        val car = startCar()
        assertTrue(lastScript(phoneWeb).contains("evmetor-car-connection', { detail: { connected: true"))
        assertTrue(lastScript(car.carWebView).contains("evmetor-native-sync', { detail: \"{\\\"song\\\":1}\""))

        car.bridge.pushSyncState("car", "{\"song\":2}")
        idle()
        assertTrue(lastScript(phoneWeb).contains("evmetor-native-sync', { detail: \"{\\\"song\\\":2}\""))
        // A push labelled "phone" from the car bridge reaches the car WebView and becomes the
        // latest state the bridge returns.
        car.bridge.pushSyncState("phone", "{\"song\":3}")
        idle()
        assertTrue(lastScript(car.carWebView).contains("{\\\"song\\\":3}"))
        assertEquals("{\"song\":3}", car.bridge.getLatestSyncState())

        car.bridge.sendRemoteMediaAction("next")
        idle()
        assertTrue(lastScript(car.carWebView).contains("evmetor-media-action', { detail: 'next'"))

        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // The device id is ANDROID_ID with "AND-" in front: a1b2 gives AND-a1b2.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals("AND-a1b2", car.bridge.getDeviceId())
    }
}
