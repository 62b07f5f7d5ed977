package com.evmetor.auto.media

import android.content.Context
import android.view.View
import android.webkit.WebView

/** Keeps the page and the player running while its window is hidden. */
class BackgroundWebView(context: Context) : WebView(context) {

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(View.VISIBLE)
    }
}
