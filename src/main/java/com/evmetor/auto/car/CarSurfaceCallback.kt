/*
 * Renders the car screen's views onto the host's surface. The first available surface creates a
 * presentation-mode VirtualDisplay sized from the container. That display shows a Presentation
 * holding the web app WebView, a clipped player WebView and three hidden overlay buttons. Later
 * surfaces re-point and resize the same display, and a lost surface makes the screen switch to its
 * background drain. Host scrolls are tried as swipes before page scrolling. Host taps become
 * synthetic down and up touches on the root, with a double-tap shortcut in fullscreen. Every view
 * is stored as a field of the screen.
 */
package com.evmetor.auto.car

import android.app.Presentation
import android.content.Context
import android.content.MutableContextWrapper
import android.hardware.display.DisplayManager
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.car.app.CarContext
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer

import com.evmetor.auto.DomainMigration
import com.evmetor.auto.media.EvmeTorMediaController

import kotlin.math.abs
import kotlin.math.roundToInt

import org.json.JSONObject

/** Shows the car screen's views on the host's surface through a VirtualDisplay. */
class CarSurfaceCallback(
    private val screen: EvmeTorCarScreen,
    private val carContext: CarContext
) : SurfaceCallback {

    override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
        // A container without a surface is ignored, and hasCarSurface is left unchanged.
        val surface = surfaceContainer.surface ?: return
        // Size and dpi are stored on the screen before the display is created or resized from
        // them.
        screen.lastCarWidth = surfaceContainer.width
        screen.lastCarHeight = surfaceContainer.height
        screen.lastCarDpi = surfaceContainer.dpi
        val display = screen.virtualDisplay
        if (display == null) {
            val displayManager = carContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            // The presentation flag lets a Presentation be shown on this display, which renders
            // straight into the host's surface.
            val created = displayManager.createVirtualDisplay(
                "EvmeTorCarDisplay",
                screen.lastCarWidth,
                screen.lastCarHeight,
                screen.lastCarDpi,
                surface,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
            )
            screen.virtualDisplay = created
            showPresentation(Presentation(carContext, created.display))
        } else {
            // The surface is back after the drain, or has a new size
            display.surface = surface
            display.resize(screen.lastCarWidth, screen.lastCarHeight, screen.lastCarDpi)
            screen.applyCarDirectPlayerLayout()
        }
        screen.hasCarSurface = true
    }

    private fun showPresentation(presentation: Presentation) {
        val context = presentation.context
        // Each WebView gets its own MutableContextWrapper, kept on the screen, so its base context
        // can be swapped later without recreating the view.
        val webViewContextWrapper = MutableContextWrapper(context)
        val ytContextWrapper = MutableContextWrapper(context)
        val carWebView = screen.createCarWebView(webViewContextWrapper)
        val ytWebView = screen.createCarYtWebView(ytContextWrapper)
        // The player sits in a clipping FrameLayout so its content does not draw outside the box
        // the layout gives it.
        val clipContainer = FrameLayout(context).apply {
            clipChildren = true
            addView(ytWebView)
        }
        val exitBtn = Button(context).apply {
            text = "✕ Thoát toàn màn hình"
            visibility = View.GONE
            // The button does not change the layout itself; it reports fullscreenExit through the
            // direct-player state.
            setOnClickListener {
                EvmeTorMediaController.emitDirectPlayerState(
                    true,
                    JSONObject().put("fullscreenExit", true).toString()
                )
            }
        }
        val micBtn = ImageButton(context).apply {
            setImageResource(android.R.drawable.ic_btn_speak_now)
            contentDescription = "Tìm kiếm bằng giọng nói"
            visibility = View.GONE
            setOnClickListener { screen.CarNativeBridge().startVoiceSearch() }
        }
        val backToAppBtn = Button(context).apply {
            text = "← Quay lại EvmeTor"
            visibility = View.GONE
        }
        // The listener is set after creation because it must refer to backToAppBtn itself to hide
        // it.
        backToAppBtn.setOnClickListener {
            carWebView.loadUrl(DomainMigration.webAppUrl(context))
            backToAppBtn.visibility = View.GONE
        }
        val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
        // Children stack in add order: the web app at full size at the back, the clipped player
        // above it, then the buttons at top-left, top-right and top-center.
        val root = FrameLayout(context).apply {
            addView(carWebView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(clipContainer)
            addView(exitBtn, FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP or Gravity.START))
            addView(micBtn, FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP or Gravity.END))
            addView(backToAppBtn, FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        }
        screen.webViewContextWrapper = webViewContextWrapper
        screen.ytContextWrapper = ytContextWrapper
        screen.carWebView = carWebView
        screen.carYtPlayerWebView = ytWebView
        screen.carYtClipContainer = clipContainer
        screen.carFullscreenExitBtn = exitBtn
        screen.carFullscreenMicBtn = micBtn
        screen.carBackToAppBtn = backToAppBtn
        screen.carRoot = root
        screen.presentation = presentation
        presentation.setContentView(root)
        screen.wrapPresentationWindowKeys(presentation.window)
        presentation.show()
        // Both WebViews are attached to the controller before the web app starts loading, then the
        // layout is applied once.
        EvmeTorMediaController.attachCarWebView(carWebView)
        EvmeTorMediaController.attachCarYtWebView(ytWebView)
        carWebView.loadUrl(DomainMigration.webAppUrl(context))
        screen.applyCarDirectPlayerLayout()
    }

    override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {
        // The virtual display object stays on the screen, so a later onSurfaceAvailable takes the
        // reuse branch.
        screen.hasCarSurface = false
        screen.switchSurfaceToBackgroundDrain()
    }

    override fun onScroll(distanceX: Float, distanceY: Float) {
        // A drag the screen claims as a swipe is not also scrolled. Otherwise distances round to
        // whole pixels, so 30.4f scrolls by 30.
        if (screen.surfaceTrackSwipe(distanceX, distanceY)) return
        screen.scrollCarWebView(distanceX.roundToInt(), distanceY.roundToInt())
    }

    override fun onClick(x: Float, y: Float) {
        val root = screen.carRoot ?: return
        val now = SystemClock.uptimeMillis()
        if (screen.lastSyncFullscreen) {
            // A second quick tap near the first toggles play and pause
            if (now - screen.lastFsTapAtMs <= 350 &&
                abs(x - screen.lastFsTapX) <= 48f &&
                abs(y - screen.lastFsTapY) <= 48f
            ) {
                // Zeroing the time makes a third tap start a new pair. For example, taps at
                // (100,100) and then (110,105) within 350 ms are 10 and 5 px apart, both under 48.
                // The second tap toggles and is not passed on as a touch.
                screen.lastFsTapAtMs = 0L
                EvmeTorMediaController.controlDirectPlayer(true, "toggle", 0.0)
                return
            }
            // The first tap of a pair, and any tap that misses the window, still falls through to
            // the touch dispatch below.
            screen.lastFsTapAtMs = now
            screen.lastFsTapX = x
            screen.lastFsTapY = y
        }
        // Down and up share downTime now, so the page sees an ordinary tap at the surface
        // coordinates.
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, x, y, 0)
            root.dispatchTouchEvent(event)
            // Each obtained event is recycled after dispatch.
            event.recycle()
        }
    }
}
