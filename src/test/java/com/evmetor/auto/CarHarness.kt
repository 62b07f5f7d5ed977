package com.evmetor.auto

import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import android.webkit.WebView

import androidx.car.app.ScreenManager
import androidx.car.app.SurfaceContainer
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle

import com.evmetor.auto.car.EvmeTorCarAppService
import com.evmetor.auto.car.EvmeTorCarScreen

import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does Android Auto's part, and no more, for the start example and the tests: it creates the
 * session from the real service, resumes the session and its screen, and gives the car's surface.
 */
class CarHarness {
    val carContext: TestCarContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication())
    val session = SessionController(EvmeTorCarAppService().onCreateSession(), carContext, Intent())
        .moveToState(Lifecycle.State.RESUMED)
    val screen = carContext.getCarService(ScreenManager::class.java).top as EvmeTorCarScreen
    val screenController: ScreenController = ScreenController(screen).moveToState(Lifecycle.State.RESUMED)
    val surfaceCallback get() = carContext.getCarService(TestAppManager::class.java).surfaceCallback!!
    val carWebView get() = screen.carWebView!!
    val playerWebView get() = screen.carYtPlayerWebView!!
    val bridge get() = shadowOf(carWebView).getJavascriptInterface("EvmeTorNative") as EvmeTorCarScreen.CarNativeBridge

    fun giveSurface(width: Int = 1280, height: Int = 720) {
        surfaceCallback.onSurfaceAvailable(SurfaceContainer(Surface(SurfaceTexture(0)), width, height, 240))
        idle()
    }

    fun destroy() {
        if (screen.lifecycle.currentState == Lifecycle.State.DESTROYED) return
        screenController.moveToState(Lifecycle.State.DESTROYED)
        idle()
    }
}

/** Starts the car with its surface before each test, and destroys the screen after it. */
abstract class CarTest {
    lateinit var car: CarHarness

    @Before
    fun startCar() {
        car = CarHarness()
        car.giveSurface()
    }

    @After
    fun stopCar() = car.destroy()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper's due tasks one at a time and returns each script that [web] evaluated. */
fun scriptsRun(web: WebView): List<String> {
    val looper = shadowOf(Looper.getMainLooper())
    val scripts = mutableListOf<String>()
    var last = shadowOf(web).lastEvaluatedJavascript
    while (!looper.isIdle) {
        looper.runOneTask()
        val script = shadowOf(web).lastEvaluatedJavascript
        if (script != null && script !== last) scripts += script
        last = script
    }
    return scripts
}
