package com.evmetor.auto.car

import android.view.KeyEvent
import android.view.Window

import com.evmetor.auto.media.EvmeTorMediaController

/** Hands the presentation's key downs to the media keys first; the rest goes to the window. */
class PresentationWindowCallback(private val callback: Window.Callback) : Window.Callback by callback {

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN &&
            EvmeTorMediaController.handleHardwareKeyCode(event.keyCode, event.repeatCount)
        ) return true
        return callback.dispatchKeyEvent(event)
    }
}
