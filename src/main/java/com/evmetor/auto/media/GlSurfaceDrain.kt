/*
 * Gives the virtual display a surface to render into while the car's surface is gone. A dedicated
 * HandlerThread owns an EGL pbuffer context and an external OES texture wrapped in a
 * SurfaceTexture. Its frames are latched and discarded as they arrive, so the producer gets its
 * buffers back. EGL and texture state is touched only on that thread. getOrCreateSurface posts
 * work there and blocks for the result. release posts teardown and then quits the thread, so the
 * object cannot be used again after release.
 */
package com.evmetor.auto.media

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * An offscreen GL consumer for the virtual display while the car's surface is gone: frames are
 * taken from a SurfaceTexture as they come, on this drain's own thread.
 */
class GlSurfaceDrain(threadName: String) {

    private val thread = HandlerThread(threadName).apply { start() }
    private val handler = Handler(thread.looper)
    private var eglDisplay: EGLDisplay? = null
    private var eglContext: EGLContext? = null
    private var eglSurface: EGLSurface? = null
    private var textureId = 0
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null
    private var width = 0
    private var height = 0

    /** Returns null where EGL cannot be had. */
    fun getOrCreateSurface(w: Int, h: Int): Surface? {
        // The body runs on the drain thread so that EGL calls happen where the context is current.
        val task = FutureTask {
            // A set-up that failed past eglInitialize is not tried again, so nothing leaks
            if (surface == null && eglDisplay == null) setUp()
            // Only the buffer size changes. For example, a 1280x720 drain asked for 800x480 keeps
            // the same Surface, which now gets 800x480 buffers.
            if (surface != null && (w != width || h != height)) {
                surfaceTexture?.setDefaultBufferSize(w, h)
                width = w
                height = h
            }
            surface
        }
        handler.post(task)
        // Blocks the caller for up to 2 seconds, and a timeout throws. After release the thread
        // has quit, so the post is dropped and the call waits out the timeout.
        return task.get(2, TimeUnit.SECONDS)
    }

    /**
     * Each failure returns early. EGL objects already made stay in their fields for release to
     * free, and surface stays null, so the caller gets null.
     */
    private fun setUp() {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == null || display == EGL14.EGL_NO_DISPLAY) return
        val version = IntArray(2)
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) return
        eglDisplay = display
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        val attributes = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
        )
        // Asks for one ES2-capable config that supports pbuffers.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) return
        val context = EGL14.eglCreateContext(
            display, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        if (context == null || context == EGL14.EGL_NO_CONTEXT) return
        eglContext = context
        // The 1x1 pbuffer only makes the context current; nothing is drawn into it.
        val pbuffer = EGL14.eglCreatePbufferSurface(
            display, configs[0], intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0
        )
        if (pbuffer == null || pbuffer == EGL14.EGL_NO_SURFACE) return
        eglSurface = pbuffer
        if (!EGL14.eglMakeCurrent(display, pbuffer, pbuffer, context)) return
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        val texture = SurfaceTexture(textureId)
        // Latching each frame frees its buffer for the producer. Exceptions, such as those from an
        // abandoned texture during teardown, are swallowed.
        texture.setOnFrameAvailableListener({
            try {
                it.updateTexImage()
            } catch (_: Exception) {}
        }, handler)
        surfaceTexture = texture
        surface = Surface(texture)
    }

    fun release() {
        // Teardown runs on the drain thread, where the context is current. quitSafely lets this
        // already-posted task run first.
        handler.post {
            surface?.release()
            surfaceTexture?.release()
            surface = null
            surfaceTexture = null
            val display = eglDisplay
            if (display != null) {
                if (textureId != 0) GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                eglSurface?.let { EGL14.eglDestroySurface(display, it) }
                eglContext?.let { EGL14.eglDestroyContext(display, it) }
                EGL14.eglTerminate(display)
            }
            eglDisplay = null
            eglContext = null
            eglSurface = null
            textureId = 0
        }
        thread.quitSafely()
    }
}
