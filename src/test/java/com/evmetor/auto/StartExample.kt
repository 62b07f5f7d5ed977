/*
 * Starts the car screen and the phone activity once and prints the car template, its action strip
 * and the URLs both WebViews loaded. It asserts nothing.
 */
package com.evmetor.auto

import android.webkit.WebView

import androidx.car.app.navigation.model.NavigationTemplate

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start example: `mvn -B test -Dtest=StartExample` starts the car app and the phone app. */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val car = CarHarness()
        // invalidate() plus idle() makes the screen controller return a template, and the last one
        // is cast to NavigationTemplate.
        car.screen.invalidate()
        idle()
        val template = car.screenController.templatesReturned.last() as NavigationTemplate
        println("Car template: $template, action strip: ${template.actionStrip?.actions}")
        // The car WebView's URL is read after a 1280×720 surface is given.
        car.giveSurface(1280, 720)
        println("Car WebView loaded: " + shadowOf(car.carWebView).lastLoadedUrl)
        val phone = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Phone WebView loaded: " + shadowOf(shadowOf(phone).contentView as WebView).lastLoadedUrl)
    }
}
