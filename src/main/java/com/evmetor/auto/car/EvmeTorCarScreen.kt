/*
 * Hosts a web app inside an Android Auto navigation screen, using a main BackgroundWebView for the
 * app and a second BackgroundWebView that plays YouTube watch pages, both held under carRoot
 * alongside the virtualDisplay and presentation fields. Page script calls native code through
 * CarNativeBridge and CarDirectPlayerBridge, and native code answers by dispatching window events
 * through evaluateJavascript; the voice and view-changing paths post to mainHandler first.
 * syncDirectPlayer stores the player rectangle as ratios of the root size, and
 * applyCarDirectPlayerLayout then turns those stored ratios into pixel margins, so the ratios must
 * be stored before the layout runs. When the car surface goes away, switchSurfaceToBackgroundDrain
 * points the virtual display at an offscreen GL surface and tells both pages they are in the
 * background. destroyAllCarResources releases everything in one pass.
 */
package com.evmetor.auto.car

import android.Manifest
import android.app.Presentation
import android.content.Context
import android.content.MutableContextWrapper
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.display.VirtualDisplay
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat

import com.evmetor.auto.DomainMigration
import com.evmetor.auto.R
import com.evmetor.auto.media.BackgroundWebView
import com.evmetor.auto.media.EvmeTorMediaController
import com.evmetor.auto.media.GlSurfaceDrain
import com.evmetor.auto.media.InlineVoiceCapture
import com.evmetor.auto.media.VoiceOutput

import kotlin.math.abs
import kotlin.math.roundToInt

import org.json.JSONException
import org.json.JSONObject

class EvmeTorCarScreen(carContext: CarContext) : Screen(carContext) {

    /**
     * Work that touches WebViews or views from a bridge or voice callback is posted here, because
     * WebView methods must run on the main thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    private val appContext = carContext.applicationContext
    internal var carRoot: FrameLayout? = null
    /**
     * Created on the first switch to the background surface and reused on later switches; only
     * destroyAllCarResources releases it.
     */
    private var bgGlDrain: GlSurfaceDrain? = null
    internal var carWebView: BackgroundWebView? = null
    internal var carYtPlayerWebView: BackgroundWebView? = null
    internal var ytContextWrapper: MutableContextWrapper? = null
    internal var carYtClipContainer: FrameLayout? = null
    internal var carFullscreenExitBtn: Button? = null
    internal var carFullscreenMicBtn: ImageButton? = null
    internal var carBackToAppBtn: Button? = null
    internal var webViewContextWrapper: MutableContextWrapper? = null
    internal var virtualDisplay: VirtualDisplay? = null
    internal var presentation: Presentation? = null
    @Volatile internal var isInBackgroundState = false
    @Volatile internal var hasCarSurface = false

    /**
     * Player rectangle as fractions of the root size, plus the visible and fullscreen flags, as
     * last sent by syncDirectPlayer; applyCarDirectPlayerLayout reads them on every run.
     */
    private var lastSyncLeftRatio = 0f
    private var lastSyncTopRatio = 0f
    private var lastSyncWidthRatio = 0f
    private var lastSyncHeightRatio = 0f
    private var lastSyncVisible = false
    internal var lastSyncFullscreen = false
    /**
     * Player size in pixels at the last visible layout, so the page gets a resize event only when
     * the size really changes.
     */
    private var lastAppliedCarYtW = 0
    private var lastAppliedCarYtH = 0

    /**
     * Video id currently loaded in the player WebView, with an empty string meaning no video; the
     * inject script receives this value on every YouTube page start and finish.
     */
    private var currentDirectVideoId = ""

    /**
     * Fallback size used by the layout and by the background drain when carRoot has not been laid
     * out yet.
     */
    internal var lastCarWidth = 1280
    internal var lastCarHeight = 720
    internal var lastCarDpi = 240

    /**
     * State of the current horizontal swipe for surfaceTrackSwipe; a gap of more than 250 ms
     * between scroll events starts a fresh gesture.
     */
    private var swipeDistance = 0f
    private var swipeConsumed = false
    private var swipeLastAt = 0L
    internal var lastFsTapAtMs = 0L
    internal var lastFsTapX = 0f
    internal var lastFsTapY = 0f

    /**
     * Built on first use, so no capture object exists until voice search first starts; its three
     * callbacks forward partial text, the final result and the start signal to the main WebView.
     */
    internal val voiceCapture by lazy {
        InlineVoiceCapture(
            appContext,
            ::emitVoicePartial,
            ::emitVoiceResult,
            ::emitVoiceBegin
        )
    }

    internal val surfaceCallback = CarSurfaceCallback(this, carContext)

    init {
        // Registering the observer in init ties the screen lifecycle to CarScreenLifecycleObserver
        // from construction on.
        lifecycle.addObserver(CarScreenLifecycleObserver(carContext, this))
    }

    private fun checkYouTubeCookies(): Boolean {
        val cookieManager = CookieManager.getInstance()
        // Each origin with no cookies contributes an empty string, so the joined text is never
        // null.
        val cookies = (cookieManager.getCookie("https://www.youtube.com") ?: "") +
            ";" + (cookieManager.getCookie("https://m.youtube.com") ?: "") +
            ";" + (cookieManager.getCookie("https://youtube.com") ?: "") +
            ";" + (cookieManager.getCookie("https://accounts.google.com") ?: "")
        // Any listed cookie name followed by '=' anywhere in the joined text gives true. Only
        // local cookies are checked, with no request to a server.
        return cookies.contains("SID=") ||
            cookies.contains("HSID=") ||
            cookies.contains("SSID=") ||
            cookies.contains("SAPISID=") ||
            cookies.contains("__Secure-1PSID=") ||
            cookies.contains("__Secure-3PSID=") ||
            cookies.contains("LOGIN_INFO=")
    }

    private fun isExternalAuthOrYouTubeUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // Plain substring match anywhere in the URL, not only in the host; a null or blank URL
        // returns false.
        return url.contains("youtube.com") ||
            url.contains("youtu.be") ||
            url.contains("accounts.google.") ||
            url.contains("myaccount.google.")
    }

    /** The web app's own pages and YouTube's and Google's; other sites would get the native bridges. */
    private fun isBridgePageUrl(url: String?): Boolean {
        // Compares the parsed host rather than the whole URL. For example, m.youtube.com passes
        // through the '.youtube.com' suffix, while notyoutube.com fails both the equality and the
        // suffix test. A null URL or one without a host returns false, so both WebView clients
        // cancel that load.
        val host = Uri.parse(url ?: return false).host ?: return false
        // The current web app URL and the older one both count as app hosts.
        val appHosts = listOf(DomainMigration.webAppUrl(appContext), appContext.getString(R.string.web_app_old_url))
            .map { Uri.parse(it).host }
        return host in appHosts || listOf("youtube.com", "youtu.be", "google.com").any { host == it || host.endsWith(".$it") }
    }

    private fun emitYouTubeSessionState() {
        // Reports the cookie-based sign-in state to the media controller; the main WebView calls
        // it after finishing a page outside the sign-in flow.
        EvmeTorMediaController.notifyYouTubeSession(checkYouTubeCookies())
    }

    internal fun emitVoiceBegin() {
        // Posted because this is also a voice capture callback, and the WebView call must run on
        // the main thread.
        mainHandler.post {
            carWebView?.evaluateJavascript(
                "window.dispatchEvent(new Event('evmetor-voice-begin'));",
                null
            )
        }
    }

    internal fun emitVoicePartial(text: String?) {
        // JSONObject.toString yields a quoted and escaped object literal, so quotes in the
        // recognized text stay inside the JS string. A null text makes put drop the key, and the
        // page receives detail {}.
        val payload = JSONObject().put("text", text).toString()
        mainHandler.post {
            carWebView?.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('evmetor-voice-partial', { detail: $payload }));",
                null
            )
        }
    }

    /**
     * Each field is added only when non-null, so with both null the page gets detail {}.
     * startVoiceSearch also uses this path to report a missing microphone permission.
     */
    internal fun emitVoiceResult(text: String?, error: String?) {
        val payloadObj = JSONObject()
        if (text != null) payloadObj.put("text", text)
        if (error != null) payloadObj.put("error", error)
        val payload = payloadObj.toString()
        mainHandler.post {
            carWebView?.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('evmetor-voice-result', { detail: $payload }));",
                null
            )
        }
    }

    internal fun wrapPresentationWindowKeys(win: Window?) {
        // A null window or a null current callback leaves the window untouched; otherwise the
        // existing callback is wrapped, not discarded.
        val current = win?.callback ?: return
        win.callback = PresentationWindowCallback(current)
    }

    internal fun surfaceTrackSwipe(dx: Float, dy: Float): Boolean {
        // Returns false, leaving the event to the caller, when the player is hidden or the motion
        // is not mainly horizontal. |dx| must be at least 1.6 times |dy|, so dx 30 with dy 15
        // passes (30 ≥ 24), while dx 20 with dy 15 fails.
        if (!lastSyncVisible) return false
        if (abs(dx) < abs(dy) * 1.6f) return false
        val now = SystemClock.uptimeMillis()
        // A pause between scroll events starts a new swipe gesture
        if (now - swipeLastAt > 250) {
            swipeDistance = 0f
            swipeConsumed = false
        }
        swipeLastAt = now
        // After the swipe has fired, the remaining scroll events of the same gesture return true
        // without dispatching again.
        if (swipeConsumed) return true
        // Distance accumulates across events, so three events of dx 30 reach 90 and fire on the
        // third. A positive total sends 'next' and a negative total sends 'prev'.
        swipeDistance += dx
        if (abs(swipeDistance) >= 80f) {
            swipeConsumed = true
            val dir = if (swipeDistance > 0f) "next" else "prev"
            carWebView?.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('evmetor-video-swipe',{detail:'$dir'}));",
                null
            )
        }
        return true
    }

    /**
     * The script scrolls the last matching visible element tagged data-aa-scroll-y whose content
     * overflows by more than 2 px. If there is none, it scrolls the window, and also the first
     * .auto-scroll element when the move is mainly horizontal. The final scroll event lets page
     * listeners react to the scripted scroll. This method runs on the calling thread and does not
     * post.
     */
    internal fun scrollCarWebView(dx: Int, dy: Int) {
        carWebView?.evaluateJavascript(
            """
            (function() {
              window.dispatchEvent(new Event('evmetor-user-interaction'));
              var overlays = document.querySelectorAll('[data-aa-scroll-y="true"]');
              var target = null;
              for (var i = overlays.length - 1; i >= 0; i--) {
                var el = overlays[i];
                if (el.offsetParent !== null && el.scrollHeight > el.clientHeight + 2) {
                  target = el;
                  break;
                }
              }
              if (target) {
                target.scrollTop += $dy;
                if ($dx !== 0) target.scrollLeft += $dx;
              } else {
                window.scrollBy($dx, $dy);
                if (Math.abs($dx) > Math.abs($dy)) {
                  var hEl = document.querySelector('.auto-scroll');
                  if (hEl) hEl.scrollLeft += $dx;
                }
              }
              window.dispatchEvent(new Event('scroll'));
            })();
        """.trimIndent(),
            null
        )
    }

    internal fun applyCarDirectPlayerLayout() {
        val ytWebView = carYtPlayerWebView ?: return
        val clipContainer = carYtClipContainer ?: return
        val root = carRoot ?: return
        // A width or height of 10 or less means the root has not been laid out yet, so the stored
        // car size is used instead.
        val rootW = if (root.width > 10) root.width else lastCarWidth
        val rootH = if (root.height > 10) root.height else lastCarHeight
        if (rootW <= 0 || rootH <= 0) return
        val left: Int
        val top: Int
        val width: Int
        val height: Int
        val clipLeft: Int
        val clipTop: Int
        val clipWidth: Int
        val clipHeight: Int
        // Fullscreen makes both the clip and the player fill the whole root.
        if (lastSyncVisible && lastSyncFullscreen) {
            clipLeft = 0; clipTop = 0; clipWidth = rootW; clipHeight = rootH
            left = 0; top = 0; width = rootW; height = rootH
        } else {
            // With a 1280×720 root and ratios 0.5, 0.1, 0.6, 0.5, this gives 640, 72, 768 and 360.
            // The right edge 1408 is clamped to 1280, so the clip is 640×360 at (640, 72), and the
            // player keeps its full 768 px width with the overflow cut off.
            val requestedLeft = (rootW * lastSyncLeftRatio).roundToInt()
            val requestedTop = (rootH * lastSyncTopRatio).roundToInt()
            // At least 2 px, so a zero ratio still produces a real view size.
            val requestedWidth = (rootW * lastSyncWidthRatio).roundToInt().coerceAtLeast(2)
            val requestedHeight = (rootH * lastSyncHeightRatio).roundToInt().coerceAtLeast(2)
            // The clip container keeps the player inside the visible root area
            clipLeft = requestedLeft.coerceIn(0, rootW)
            clipTop = requestedTop.coerceIn(0, rootH)
            val clipRight = (requestedLeft + requestedWidth).coerceIn(0, rootW)
            val clipBottom = (requestedTop + requestedHeight).coerceIn(0, rootH)
            clipWidth = (clipRight - clipLeft).coerceAtLeast(0)
            clipHeight = (clipBottom - clipTop).coerceAtLeast(0)
            left = requestedLeft; top = requestedTop; width = requestedWidth; height = requestedHeight
        }
        // A clip of 8 px or less on either side is handled like visible=false.
        if (lastSyncVisible && clipWidth > 8 && clipHeight > 8) {
            val clipLp = FrameLayout.LayoutParams(clipWidth, clipHeight)
            clipLp.leftMargin = clipLeft
            clipLp.topMargin = clipTop
            clipContainer.layoutParams = clipLp
            val ytLp = FrameLayout.LayoutParams(width, height)
            // Margins are relative to the clip container. A rectangle that starts at -128 gets
            // leftMargin -128 inside a clip at 0, so its left part is cut off.
            ytLp.leftMargin = left - clipLeft
            ytLp.topMargin = top - clipTop
            ytWebView.layoutParams = ytLp
            clipContainer.alpha = 1f
            clipContainer.visibility = View.VISIBLE
            ytWebView.alpha = 1f
            ytWebView.visibility = View.VISIBLE
            // The order of the bringToFront calls sets the stacking: the player container first,
            // then the fullscreen buttons, then the back button on top when it is shown.
            clipContainer.bringToFront()
            carFullscreenExitBtn?.visibility = if (lastSyncFullscreen) View.VISIBLE else View.GONE
            carFullscreenMicBtn?.visibility = if (lastSyncFullscreen) View.VISIBLE else View.GONE
            if (lastSyncFullscreen) {
                carFullscreenExitBtn?.bringToFront()
                carFullscreenMicBtn?.bringToFront()
            }
            if (carBackToAppBtn?.visibility == View.VISIBLE) carBackToAppBtn?.bringToFront()
            // setInitialScale(0) returns the page to default scaling for the new size. The resize
            // event is posted, so it runs after the new layout params are applied.
            if (lastAppliedCarYtW != width || lastAppliedCarYtH != height) {
                lastAppliedCarYtW = width
                lastAppliedCarYtH = height
                ytWebView.setInitialScale(0)
                ytWebView.post {
                    ytWebView.evaluateJavascript("window.dispatchEvent(new Event('resize'));", null)
                }
            }
        } else {
            // Keep the player attached and nearly invisible so playback continues
            clipContainer.layoutParams = FrameLayout.LayoutParams(2, 2)
            ytWebView.layoutParams = FrameLayout.LayoutParams(2, 2)
            clipContainer.alpha = 0.01f
            clipContainer.visibility = View.VISIBLE
            ytWebView.alpha = 0.01f
            ytWebView.visibility = View.VISIBLE
            carFullscreenExitBtn?.visibility = View.GONE
            carFullscreenMicBtn?.visibility = View.GONE
            // The main WebView goes back on top of the 2×2 player, and the back button stays above
            // it when shown.
            carWebView?.bringToFront()
            if (carBackToAppBtn?.visibility == View.VISIBLE) carBackToAppBtn?.bringToFront()
        }
    }

    internal fun createCarYtWebView(context: Context): BackgroundWebView {
        // Builds the player WebView at alpha 0.01 and exposes CarDirectPlayerBridge as
        // EvmeTorDirectBridge. It accepts third-party cookies, and CookieManager is process-wide,
        // so sign-in cookies set through the main WebView are visible here too.
        return BackgroundWebView(context).apply {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
            alpha = 0.01f
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(this, true)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // Drop the WebView marker from the user agent
                userAgentString = userAgentString.replace("; wv)", ")").replace("; wv", "")
            }
            addJavascriptInterface(CarDirectPlayerBridge(), "EvmeTorDirectBridge")
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    val requestUrl = request?.url?.toString()
                    // A non-null response from the media controller replaces the network request;
                    // null lets the WebView load the request normally.
                    return EvmeTorMediaController.shouldBlockAdRequest(requestUrl) ?: super.shouldInterceptRequest(view, request)
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // The inject script runs twice per YouTube page, at start and at finish, each
                    // time with whatever currentDirectVideoId holds at that moment.
                    if (url?.contains("youtube.com") == true && view != null) {
                        view.evaluateJavascript(EvmeTorMediaController.buildDirectYouTubeInjectJs(currentDirectVideoId), null)
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Flushing writes the cookies to persistent storage after every finished page.
                    CookieManager.getInstance().flush()
                    if (url?.contains("youtube.com") == true && view != null) {
                        view.evaluateJavascript(EvmeTorMediaController.buildDirectYouTubeInjectJs(currentDirectVideoId), null)
                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // Returning true cancels the navigation, so the player follows only links
                    // whose hosts pass isBridgePageUrl.
                    return !isBridgePageUrl(url)
                }
            }
            webChromeClient = CarYtWebChromeClient()
        }
    }

    /**
     * Page script calls these methods on a WebView background thread; they only forward to
     * EvmeTorMediaController and touch no views.
     */
    inner class CarDirectPlayerBridge {
        @JavascriptInterface
        @Throws(JSONException::class)
        fun reportState(videoId: String, currentTime: Double, duration: Double, isPlaying: Boolean, ended: Boolean, title: String) {
            val payload = JSONObject().apply {
                put("videoId", videoId)
                put("currentTime", currentTime)
                put("duration", duration)
                put("isPlaying", isPlaying)
                put("ended", ended)
            }.toString()
            EvmeTorMediaController.emitDirectPlayerState(true, payload)
            // For example, 'Song - YouTube' becomes 'Song'. A blank result skips the media-state
            // update, while the player state above has already been sent.
            val cleanTitle = title.replace(" - YouTube", "").trim()
            if (cleanTitle.isNotBlank()) {
                EvmeTorMediaController.updateState(appContext, cleanTitle, "YouTube Trực Tiếp", isPlaying)
            }
        }

        @JavascriptInterface
        fun ensureAudioActive() {
            EvmeTorMediaController.ensureAudioActive(appContext)
        }
    }

    internal fun createCarWebView(context: Context): BackgroundWebView {
        // Builds the main app WebView with a wide viewport, exposes CarNativeBridge as
        // EvmeTorNative, and forwards hardware key presses to the media controller.
        return BackgroundWebView(context).apply {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(this, true)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                mediaPlaybackRequiresUserGesture = false
                useWideViewPort = true
                loadWithOverviewMode = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // Drop the WebView marker from the user agent
                userAgentString = userAgentString.replace("; wv)", ")").replace("; wv", "")
            }
            addJavascriptInterface(CarNativeBridge(), "EvmeTorNative")
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Only key-down events are forwarded, together with their repeat count, and
                    // the controller's result decides whether the key is consumed; every other
                    // action returns false.
                    EvmeTorMediaController.handleHardwareKeyCode(keyCode, event.repeatCount)
                } else false
            }
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // When DomainMigration.finished returns true, the rest of the handling for
                    // this page is skipped, including the cookie flush.
                    if (DomainMigration.finished(view, url)) return
                    CookieManager.getInstance().flush()
                    // On a sign-in or YouTube page, the back button is shown with text chosen by
                    // the cookie check. On any other page it is hidden and the sign-in state is
                    // reported.
                    if (isExternalAuthOrYouTubeUrl(url)) {
                        carBackToAppBtn?.text = if (checkYouTubeCookies()) {
                            "✓ Đã đăng nhập · Quay lại EvmeTor"
                        } else {
                            "← Quay lại EvmeTor"
                        }
                        carBackToAppBtn?.visibility = View.VISIBLE
                    } else {
                        carBackToAppBtn?.visibility = View.GONE
                        emitYouTubeSessionState()
                    }
                }

                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    return !isBridgePageUrl(url)
                }
            }
            webChromeClient = CarWebChromeClient()
        }
    }

    internal fun notifyBackgroundOnce() {
        // Both WebViews and their timers are resumed on every call, but the evmetor-app-bg event
        // is sent only on the first call. Within this class, only destroyAllCarResources clears
        // the flag again.
        carWebView?.onResume()
        carWebView?.resumeTimers()
        carYtPlayerWebView?.onResume()
        carYtPlayerWebView?.resumeTimers()
        if (isInBackgroundState) return
        isInBackgroundState = true
        carWebView?.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('evmetor-app-bg', { detail: { background: true } }));",
            null
        )
        carYtPlayerWebView?.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('evmetor-app-bg', { detail: { background: true } }));",
            null
        )
    }

    internal fun switchSurfaceToBackgroundDrain() {
        val root = carRoot
        // The root size is used only above 100 px; otherwise the stored car size applies, so an
        // unlaid root of width 0 yields 1280.
        val w = root?.width?.takeIf { it > 100 } ?: lastCarWidth
        val h = root?.height?.takeIf { it > 100 } ?: lastCarHeight
        // Any exception while creating or attaching the surface is swallowed, so the background
        // notification below still runs.
        try {
            // Render into an offscreen GL surface while the car surface is gone
            val drain = bgGlDrain ?: GlSurfaceDrain("DTCarGlDrain").also { bgGlDrain = it }
            val surface = drain.getOrCreateSurface(w, h)
            // A null surface leaves the virtual display on its current surface.
            if (surface != null) virtualDisplay?.surface = surface
        } catch (_: Exception) {}
        notifyBackgroundOnce()
    }

    internal fun destroyAllCarResources() {
        // Resetting both flags means a later background switch sends the event again. The teardown
        // order is: controller references cleared, WebViews detached from their parents before
        // destroy, view references dropped, the presentation dismissed before its virtual display
        // is released, and the GL drain released last.
        hasCarSurface = false
        isInBackgroundState = false
        EvmeTorMediaController.attachCarWebView(null)
        EvmeTorMediaController.attachCarYtWebView(null)
        (carWebView?.parent as? ViewGroup)?.removeView(carWebView)
        (carYtPlayerWebView?.parent as? ViewGroup)?.removeView(carYtPlayerWebView)
        carWebView?.apply {
            stopLoading()
            destroy()
        }
        carYtPlayerWebView?.apply {
            stopLoading()
            destroy()
        }
        carWebView = null
        carYtPlayerWebView = null
        webViewContextWrapper = null
        ytContextWrapper = null
        carBackToAppBtn = null
        carFullscreenExitBtn = null
        carFullscreenMicBtn = null
        carYtClipContainer = null
        carRoot = null
        presentation?.dismiss()
        presentation = null
        virtualDisplay?.release()
        virtualDisplay = null
        bgGlDrain?.release()
        bgGlDrain = null
    }

    /**
     * The template holds a single back action. On click, the script clicks a close button found by
     * its aria-label, or else a button found by its text, and always dispatches evmetor-back; the
     * controller also receives a fullscreenExit state.
     */
    override fun onGetTemplate(): Template {
        val backIcon = CarIcon.Builder(
            IconCompat.createWithResource(carContext, R.drawable.ic_car_back)
        ).build()

        return NavigationTemplate.Builder()
            .setActionStrip(
                ActionStrip.Builder()
                    .addAction(
                        Action.Builder()
                            .setIcon(backIcon)
                            .setOnClickListener {
                                // Posted to the main looper before the WebView is touched.
                                mainHandler.post {
                                    carWebView?.evaluateJavascript(
                                        "(function(){var close=document.querySelector('button[aria-label=\"Đóng\"]');if(close){close.click();}else{var back=Array.from(document.querySelectorAll('button')).find(function(b){return b.textContent.trim()==='Màn hình xe';});if(back)back.click();}window.dispatchEvent(new Event('evmetor-back'));})();",
                                        null
                                    )
                                    EvmeTorMediaController.emitDirectPlayerState(
                                        true,
                                        JSONObject().put("fullscreenExit", true).toString()
                                    )
                                }
                            }
                            .build()
                    )
                    .build()
            )
            .build()
    }

    /**
     * Page script calls these methods on a WebView background thread. Methods that touch views or
     * the voice capture post to mainHandler; the rest forward directly.
     */
    inner class CarNativeBridge {
        @JavascriptInterface
        fun isCarConnected(): Boolean = true

        @JavascriptInterface
        fun isCarMode(): Boolean = true

        @JavascriptInterface
        fun setAssistantActive(active: Boolean) {
            VoiceOutput.active(carContext, active)
        }

        @JavascriptInterface
        fun speakAssistant(text: String) {
            VoiceOutput.speak(carContext, text)
        }

        @JavascriptInterface
        fun stopAssistant() {
            VoiceOutput.stop()
        }

        @JavascriptInterface
        fun startVoiceSearch() {
            mainHandler.post {
                // Without microphone permission no capture starts, and the page receives an
                // evmetor-voice-result that carries only an error field.
                if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    emitVoiceResult(
                        null,
                        "Chưa cấp quyền Micro. Hãy mở ứng dụng trên điện thoại 1 lần để cấp quyền Micro."
                    )
                    return@post
                }
                voiceCapture.start()
            }
        }

        @JavascriptInterface
        fun stopVoiceSearch() {
            mainHandler.post {
                voiceCapture.cancel()
            }
        }

        @JavascriptInterface
        fun updateMediaState(title: String, artist: String, isPlaying: Boolean) {
            EvmeTorMediaController.updateState(appContext, title, artist, isPlaying)
        }

        @JavascriptInterface
        fun getDeviceId(): String {
            val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            // Returns 'AND-' followed by the Android ID, or an empty string when the system
            // returns null or blank.
            return if (androidId.isNullOrBlank()) "" else "AND-$androidId"
        }

        @JavascriptInterface
        fun pushSyncState(source: String, jsonState: String) {
            EvmeTorMediaController.syncState(source, jsonState)
        }

        @JavascriptInterface
        fun getLatestSyncState(): String {
            return EvmeTorMediaController.latestSyncState
        }

        @JavascriptInterface
        fun sendRemoteMediaAction(action: String) {
            EvmeTorMediaController.sendRemoteMediaAction(action)
        }

        @JavascriptInterface
        fun notifyYouTubeSession(signedIn: Boolean) {
            EvmeTorMediaController.notifyYouTubeSession(signedIn)
        }

        @JavascriptInterface
        fun isYouTubeSignedIn(): Boolean {
            return checkYouTubeCookies()
        }

        @JavascriptInterface
        fun openYouTubeLogin() {
            // Collapses the player to 2×2 at alpha 0.01 instead of removing it, puts the main
            // WebView and the back button on top, then loads Google sign-in in the main WebView.
            // The main WebView's onPageFinished keeps the back button shown on those pages.
            mainHandler.post {
                carBackToAppBtn?.text = "← Quay lại EvmeTor"
                carBackToAppBtn?.visibility = View.VISIBLE
                carYtClipContainer?.alpha = 0.01f
                carYtClipContainer?.layoutParams = FrameLayout.LayoutParams(2, 2)
                carYtPlayerWebView?.alpha = 0.01f
                carYtPlayerWebView?.layoutParams = FrameLayout.LayoutParams(2, 2)
                carWebView?.bringToFront()
                carBackToAppBtn?.bringToFront()
                carWebView?.loadUrl("https://accounts.google.com/ServiceLogin?service=youtube&continue=https%3A%2F%2Fwww.youtube.com%2F")
            }
        }

        @JavascriptInterface
        fun hasDirectYouTubePlayer(): Boolean = true

        @JavascriptInterface
        fun syncDirectPlayer(
            videoId: String,
            leftRatio: Float,
            topRatio: Float,
            widthRatio: Float,
            heightRatio: Float,
            visible: Boolean,
            fullscreen: Boolean
        ) {
            mainHandler.post {
                // The whole update runs on the main thread, and nothing happens when the player
                // WebView does not exist.
                val ytWebView = carYtPlayerWebView ?: return@post
                val trimmedId = videoId.trim()
                // A new non-empty id loads its watch page, and a repeated id does not reload. An
                // empty id unloads to about:blank only once: 'abc' then 'abc' loads once, a
                // following '' loads about:blank, and a second '' does nothing.
                if (trimmedId.isNotEmpty() && trimmedId != currentDirectVideoId) {
                    currentDirectVideoId = trimmedId
                    ytWebView.loadUrl("https://m.youtube.com/watch?v=$trimmedId")
                } else if (trimmedId.isEmpty() && currentDirectVideoId.isNotEmpty()) {
                    currentDirectVideoId = ""
                    ytWebView.loadUrl("about:blank")
                }
                // The ratios must be stored before applyCarDirectPlayerLayout runs, because it
                // reads them from the fields rather than from parameters.
                lastSyncLeftRatio = leftRatio
                lastSyncTopRatio = topRatio
                lastSyncWidthRatio = widthRatio
                lastSyncHeightRatio = heightRatio
                lastSyncVisible = visible
                lastSyncFullscreen = fullscreen
                applyCarDirectPlayerLayout()
            }
        }

        @JavascriptInterface
        fun controlDirectPlayer(action: String, value: Double) {
            // The true flag matches the other calls in this class that pass true to the
            // controller's direct-player methods.
            EvmeTorMediaController.controlDirectPlayer(true, action, value)
        }

        @JavascriptInterface
        fun openYouTubeWatch(videoId: String) {
            // Unlike syncDirectPlayer, this reloads even when the id equals currentDirectVideoId,
            // and a blank id is ignored without unloading the current video.
            val trimmedId = videoId.trim()
            if (trimmedId.isEmpty()) return
            mainHandler.post {
                currentDirectVideoId = trimmedId
                carYtPlayerWebView?.loadUrl("https://m.youtube.com/watch?v=$trimmedId")
            }
        }
    }
}
