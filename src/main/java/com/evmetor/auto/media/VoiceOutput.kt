package com.evmetor.auto.media

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** The assistant's voice: Android's TextToSpeech in Vietnamese, with the player ducked. */
object VoiceOutput {

    private var tts: TextToSpeech? = null
    private var ready = false
    private var pendingText: String? = null

    @Suppress("UNUSED_PARAMETER")
    fun active(context: Context, active: Boolean) {
        EvmeTorMediaController.setAssistantDucking(active)
    }

    /** A text asked for before the engine is ready is spoken when it becomes ready. */
    fun speak(context: Context, text: String) {
        val engine = tts
        if (engine != null && ready) {
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "evmetor-assistant")
            return
        }
        pendingText = text
        if (engine != null) return
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status != TextToSpeech.SUCCESS) return@TextToSpeech
            ready = true
            tts?.language = Locale("vi", "VN")
            pendingText?.let { speak(context, it) }
            pendingText = null
        }
    }

    fun stop() {
        pendingText = null
        tts?.stop()
    }
}
