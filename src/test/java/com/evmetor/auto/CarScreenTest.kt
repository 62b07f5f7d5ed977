/*
 * Robolectric tests that drive the car screen through the harness, with a 1280x720, 240 dpi
 * surface already given. They cover the template and back action, the presentation and its
 * WebViews, and gesture routing. They also cover the direct player's loading, layout, request
 * filtering and state reports, the YouTube sign-in flow, and background, foreground, surface loss
 * and destroy. Most checks read what a WebView last loaded or evaluated through its shadow, so
 * where idle() is called decides which script is seen.
 */
package com.evmetor.auto

import android.hardware.display.VirtualDisplay
import android.net.Uri
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.widget.FrameLayout

import androidx.car.app.OnDoneCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.lifecycle.Lifecycle

import com.evmetor.auto.car.EvmeTorCarScreen
import com.evmetor.auto.media.EvmeTorMediaController

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarScreenTest : CarTest() {

    /**
     * The template must carry exactly one action; single() fails the test otherwise.
     */
    private fun backAction() =
        (car.screen.onGetTemplate() as NavigationTemplate).actionStrip!!.actions.single()

    /**
     * Width is read from the display's real metrics, which follow VirtualDisplay.resize.
     */
    private fun widthOf(display: VirtualDisplay) = DisplayMetrics().also { display.display.getRealMetrics(it) }.widthPixels

    /**
     * A non-main-frame GET request with no headers, used to feed the player's request filter a
     * URL.
     */
    private fun adRequest(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun carStartReturnsNavigationTemplateWithBackIcon() {
        car.screen.invalidate()
        idle()
        val template = car.screenController.templatesReturned.last() as NavigationTemplate
        val icon = template.actionStrip!!.actions.single().icon!!.icon!!
        assertEquals(R.drawable.ic_car_back, icon.resId)
    }

    @Test
    fun surfaceShowsPresentationWithAttachedWebViews() {
        assertTrue(car.screen.presentation!!.isShowing)
        assertEquals(1280, widthOf(car.screen.virtualDisplay!!))
        assertEquals("http://localhost:8080/", shadowOf(car.carWebView).lastLoadedUrl)
        assertTrue(EvmeTorMediaController.isCarConnected())
        assertNotNull(shadowOf(car.playerWebView).getJavascriptInterface("EvmeTorDirectBridge"))
        assertTrue(car.carWebView.parent === car.screen.carRoot)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, car.carWebView.settings.mixedContentMode)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, car.playerWebView.settings.mixedContentMode)

        // A second surface of another size must reuse the same VirtualDisplay and resize it, which
        // exercises the reuse branch of onSurfaceAvailable.
        val display = car.screen.virtualDisplay
        car.giveSurface(800, 480)
        assertTrue(display === car.screen.virtualDisplay)
        assertEquals(800, widthOf(display!!))
    }

    @Test
    fun backActionSendsBackScriptAndFullscreenExit() {
        backAction().onClickDelegate!!.sendClick(object : OnDoneCallback {})
        // scriptsRun returns scripts in the order they ran, so the back script must come before
        // the fullscreen-exit state.
        val scripts = scriptsRun(car.carWebView)
        assertTrue(scripts[0].contains("evmetor-back"))
        assertTrue(scripts[1].contains("evmetor-direct-state") && scripts[1].contains("\"fullscreenExit\":true"))
    }

    @Test
    fun gesturesScrollSwipeDoubleTapAndFullscreenExit() {
        // Before any player sync, a vertical scroll of 30 becomes window.scrollBy(0, 30) on the
        // page.
        car.surfaceCallback.onScroll(0f, 30f)
        assertTrue(shadowOf(car.carWebView).lastEvaluatedJavascript.contains("window.scrollBy(0, 30)"))

        // Once a player is synced, a drag of 100 across and 2 down is taken as a swipe and sent as
        // next instead of a scroll.
        car.bridge.syncDirectPlayer("abc", 0f, 0f, 0.5f, 0.5f, true, false)
        idle()
        car.surfaceCallback.onScroll(100f, 2f)
        assertTrue(shadowOf(car.carWebView).lastEvaluatedJavascript.contains("evmetor-video-swipe',{detail:'next'"))

        // With the last flag true the screen is in fullscreen, as the visible exit button below
        // shows. Taps 10 and 5 px apart therefore pair into a toggle.
        car.bridge.syncDirectPlayer("abc", 0f, 0f, 1f, 1f, true, true)
        idle()
        car.surfaceCallback.onClick(100f, 100f)
        car.surfaceCallback.onClick(110f, 105f)
        idle()
        assertTrue(shadowOf(car.playerWebView).lastEvaluatedJavascript.contains("__dtControl('toggle'"))

        val exit = car.screen.carFullscreenExitBtn!!
        assertEquals(View.VISIBLE, exit.visibility)
        exit.performClick()
        idle()
        assertTrue(shadowOf(car.carWebView).lastEvaluatedJavascript.contains("\"fullscreenExit\":true"))
    }

    @Test
    fun directPlayerLoadsLaysOutBlocksAdsAndReportsState() {
        // The fractions 0.5, 0, 0.5, 0.5 on the 1280x720 surface give a box starting at x 640 and
        // 360 high, which matches the margin and height checked below.
        car.bridge.syncDirectPlayer("abc", 0.5f, 0f, 0.5f, 0.5f, true, false)
        idle()
        assertEquals("https://m.youtube.com/watch?v=abc", shadowOf(car.playerWebView).lastLoadedUrl)
        val clip = car.screen.carYtClipContainer!!
        assertEquals(View.VISIBLE, clip.visibility)
        assertEquals(640, (clip.layoutParams as FrameLayout.LayoutParams).leftMargin)
        assertEquals(360, clip.layoutParams.height)
        assertEquals(View.GONE, car.screen.carFullscreenExitBtn!!.visibility)

        // The player's client is called directly because Robolectric does not load pages or fire
        // their callbacks.
        val client = shadowOf(car.playerWebView).webViewClient
        client.onPageFinished(car.playerWebView, "https://m.youtube.com/watch?v=abc")
        assertTrue(shadowOf(car.playerWebView).lastEvaluatedJavascript.contains("window.__dtVideoId = 'abc'"))
        val blocked = client.shouldInterceptRequest(car.playerWebView, adRequest("https://googleads.g.doubleclick.net/pagead/id"))
        // A blocked ad request gets an empty body, so read returns -1. Video playback hosts pass
        // through with null, and navigation to other sites is stopped.
        assertEquals(-1, blocked!!.data.read())
        assertNull(client.shouldInterceptRequest(car.playerWebView, adRequest("https://rr1.googlevideo.com/videoplayback?id=1")))
        assertTrue(client.shouldOverrideUrlLoading(car.playerWebView, "https://example.com/"))

        val player = shadowOf(car.playerWebView).getJavascriptInterface("EvmeTorDirectBridge") as EvmeTorCarScreen.CarDirectPlayerBridge
        // The title "Bài hát - YouTube" reaches the controller as "Bài hát", with the suffix
        // stripped.
        player.reportState("abc", 3.0, 60.0, true, false, "Bài hát - YouTube")
        idle()
        assertTrue(shadowOf(car.carWebView).lastEvaluatedJavascript.contains("evmetor-direct-state', { detail: {\"videoId\":\"abc\""))
        assertEquals("Bài hát", EvmeTorMediaController.currentTitle)
    }

    @Test
    fun youTubeSignInShowsBackToAppButton() {
        car.bridge.openYouTubeLogin()
        idle()
        assertTrue(shadowOf(car.carWebView).lastLoadedUrl.startsWith("https://accounts.google.com/ServiceLogin"))
        val backToApp = car.screen.carBackToAppBtn!!
        assertEquals(View.VISIBLE, backToApp.visibility)

        // Setting an SID cookie for youtube.com makes isYouTubeSignedIn true. All cookies are
        // removed at the end so other tests start signed out.
        CookieManager.getInstance().setCookie("https://www.youtube.com", "SID=1")
        assertTrue(car.bridge.isYouTubeSignedIn())
        shadowOf(car.carWebView).webViewClient.onPageFinished(car.carWebView, "https://www.youtube.com/")
        assertTrue(backToApp.text.startsWith("✓ Đã đăng nhập"))
        val client = shadowOf(car.carWebView).webViewClient
        // Google account and web-app URLs stay in the car WebView. A URL with youtube.com only in
        // its path is overridden, so matching goes by host, not by substring.
        assertFalse(client.shouldOverrideUrlLoading(car.carWebView, "https://accounts.google.com/signin/v2"))
        assertFalse(client.shouldOverrideUrlLoading(car.carWebView, "http://localhost:8080/music"))
        assertTrue(client.shouldOverrideUrlLoading(car.carWebView, "https://example.com/youtube.com"))

        backToApp.performClick()
        assertEquals("http://localhost:8080/", shadowOf(car.carWebView).lastLoadedUrl)
        assertEquals(View.GONE, backToApp.visibility)
        CookieManager.getInstance().removeAllCookies(null)
    }

    @Test
    fun backgroundForegroundAndDestroy() {
        // Playback is started so the background and resume paths have active playback to act on.
        EvmeTorMediaController.dispatchMediaAction("play")
        idle()
        val carWeb = car.carWebView
        val player = car.playerWebView
        // Moving the screen to CREATED fires the observer's onStop, which tells both WebViews they
        // are in the background.
        car.screenController.moveToState(Lifecycle.State.CREATED)
        idle()
        assertTrue(shadowOf(carWeb).lastEvaluatedJavascript.contains("evmetor-app-bg', { detail: { background: true"))
        assertTrue(shadowOf(player).lastEvaluatedJavascript.contains("evmetor-app-bg', { detail: { background: true"))

        car.screenController.moveToState(Lifecycle.State.RESUMED)
        idle()
        assertTrue(shadowOf(carWeb).lastEvaluatedJavascript.contains("evmetor-app-bg', { detail: { background: false"))
        // The resumeAuto command is sent only after a delay, so the clock is advanced 350 ms past
        // the resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        assertTrue(shadowOf(player).lastEvaluatedJavascript.contains("__dtControl('resumeAuto'"))

        // onSurfaceDestroyed ignores its container, so a null surface is enough here.
        car.surfaceCallback.onSurfaceDestroyed(SurfaceContainer(null, 1280, 720, 240))
        assertFalse(car.screen.hasCarSurface)
        assertTrue(shadowOf(player).lastEvaluatedJavascript.contains("evmetor-app-bg', { detail: { background: true"))

        // Destroying the screen must release the virtual display and disconnect the car from the
        // controller.
        car.destroy()
        assertNull(car.screen.virtualDisplay)
        assertFalse(EvmeTorMediaController.isCarConnected())
    }
}
