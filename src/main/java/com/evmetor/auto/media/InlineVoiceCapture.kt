/*
 * Runs one speech capture at a time, tied to playback through EvmeTorMediaController. start
 * cancels any earlier capture and asks the controller to pause playback. Only the controller's
 * callback creates and starts the recognizer. Partial and final texts, best candidate first, go to
 * the callbacks. Each error becomes a Vietnamese message passed as onResult's second argument,
 * with null text. The result path, the error path and cancel all end in finish, which destroys the
 * recognizer and tells the controller the capture is over.
 */
package com.evmetor.auto.media

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * One voice capture with Android's SpeechRecognizer, in Vietnamese with partial results. Playback
 * is paused for the capture and resumed when it ends.
 */
class InlineVoiceCapture(
    private val context: Context,
    private val onPartial: (String?) -> Unit,
    private val onResult: (String?, String?) -> Unit,
    private val onBegin: () -> Unit
) {
    private var recognizer: SpeechRecognizer? = null
    private var capturing = false

    private val listener = object : RecognitionListener {
        // onBegin fires when the recognizer is ready to listen, before any speech is heard.
        override fun onReadyForSpeech(params: Bundle?) = onBegin()
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) = onPartial(best(partialResults))
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onResults(results: Bundle?) {
            onResult(best(results), null)
            finish()
        }

        override fun onError(error: Int) {
            val message = when (error) {
                SpeechRecognizer.ERROR_NO_MATCH,
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Không nghe thấy giọng nói"
                SpeechRecognizer.ERROR_NETWORK,
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Lỗi mạng khi nhận dạng giọng nói"
                else -> "Lỗi nhận dạng giọng nói ($error)"
            }
            onResult(null, message)
            finish()
        }
    }

    /**
     * Takes the first candidate, which SpeechRecognizer ranks best. Returns null when the bundle
     * or list is missing or empty.
     */
    private fun best(results: Bundle?): String? =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()

    fun start() {
        cancel()
        // The flag is set true first so that the callback, if it runs during the pause call, sees
        // an active capture. The call's return value then replaces it, so a false return leaves
        // the capture off.
        capturing = true
        capturing = EvmeTorMediaController.pauseForVoiceCapture(this) {
            // A capture cancelled while playback was pausing does not listen
            if (!capturing) return@pauseForVoiceCapture
            val speech = SpeechRecognizer.createSpeechRecognizer(context)
            recognizer = speech
            speech.setRecognitionListener(listener)
            speech.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "vi-VN")
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            })
        }
    }

    fun cancel() {
        recognizer?.cancel()
        // On an idle instance, cancel still calls finish, which reports the end of a capture to
        // the controller again.
        finish()
    }

    private fun finish() {
        capturing = false
        recognizer?.destroy()
        recognizer = null
        EvmeTorMediaController.finishVoiceCapture(this)
    }
}
