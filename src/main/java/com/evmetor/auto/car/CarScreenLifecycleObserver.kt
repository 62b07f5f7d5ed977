/*
 * Ties the car screen's lifecycle to its surface and to playback. onCreate registers the screen's
 * surface callback with the host. onResume clears the background flag and resumes playback with
 * the car flag true. onStop notifies the background and reclaims audio focus. onDestroy hands
 * teardown to the screen.
 */
package com.evmetor.auto.car

import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.evmetor.auto.media.EvmeTorMediaController

class CarScreenLifecycleObserver(
    private val carContext: CarContext,
    private val screen: EvmeTorCarScreen
) : DefaultLifecycleObserver {

    override fun onCreate(owner: LifecycleOwner) {
        carContext.getCarService(AppManager::class.java).setSurfaceCallback(screen.surfaceCallback)
    }

    override fun onResume(owner: LifecycleOwner) {
        screen.isInBackgroundState = false
        EvmeTorMediaController.resumePlaybackOnForeground(carContext, true)
    }

    // Playback goes on while another car app is in front
    override fun onStop(owner: LifecycleOwner) {
        screen.notifyBackgroundOnce()
        EvmeTorMediaController.reclaimAudioFocusIfPlaying(carContext)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        screen.destroyAllCarResources()
    }
}
