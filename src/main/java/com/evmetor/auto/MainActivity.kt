/*
 * Phone entry point. It asks for the microphone if that permission is missing and builds a WebView
 * with JavaScript and DOM storage. DomainMigration may redirect a page that finishes on the old
 * address. The view is handed to EvmeTorMediaController before the web app loads. On resume it
 * asks the controller to resume playback with the car flag false. On destroy it detaches the view
 * from the controller before destroying it, so the controller is not left holding a destroyed
 * WebView.
 */
package com.evmetor.auto

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import com.evmetor.auto.media.EvmeTorMediaController

/** The phone start: asks for the microphone once and shows the web app. */
class MainActivity : Activity() {

    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The page loads without waiting for the permission answer.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    DomainMigration.finished(view, url)
                }
            }
        }
        webView = web
        setContentView(web)
        EvmeTorMediaController.attachPhoneWebView(web)
        web.loadUrl(DomainMigration.webAppUrl(this))
    }

    override fun onResume() {
        super.onResume()
        EvmeTorMediaController.resumePlaybackOnForeground(this, false)
    }

    override fun onDestroy() {
        EvmeTorMediaController.attachPhoneWebView(null)
        webView?.destroy()
        webView = null
        super.onDestroy()
    }
}
