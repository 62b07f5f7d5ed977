/*
 * Tests voice search, the microphone button without permission, and assistant speech on the car
 * harness. Robolectric's speech recognizer and text-to-speech shadows are driven by hand, and the
 * player and car WebViews are checked for the scripts each step produced.
 */
package com.evmetor.auto

import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech

import com.evmetor.auto.media.EvmeTorMediaController

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceTest : CarTest() {

    /**
     * Wraps one phrase in the RESULTS_RECOGNITION list, the form in which recognizer results are
     * read.
     */
    private fun heard(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test
    fun voiceSearchPausesSendsResultsAndResumes() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Media is set playing first so that the voice search has playback to pause and then
        // resume.
        EvmeTorMediaController.dispatchMediaAction("play")
        car.bridge.updateMediaState("Bài hát", "Ca sĩ", true)
        idle()
        car.bridge.startVoiceSearch()
        idle()
        val pause = shadowOf(car.playerWebView)
        assertTrue(pause.lastEvaluatedJavascript.contains("__dtControl('pause'"))
        // The test completes the pause script's callback by hand before looking for the
        // recognizer.
        pause.lastEvaluatedJavascriptCallback.onReceiveValue(null)

        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("vi-VN", recognizer.lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
        recognizer.triggerOnPartialResults(heard("xin"))
        idle()
        assertTrue(shadowOf(car.carWebView).lastEvaluatedJavascript.contains("evmetor-voice-partial', { detail: {\"text\":\"xin\"}"))
        // Final results run two car scripts in order with no idle(): the voice result, then the
        // 'play' resume. The player gets play, and the recognizer is destroyed.
        recognizer.triggerOnResults(heard("xin chào"))
        val scripts = scriptsRun(car.carWebView)
        assertTrue(scripts[0].contains("evmetor-voice-result', { detail: {\"text\":\"xin chào\"}"))
        assertTrue(scripts[1].contains("evmetor-media-action', { detail: 'play'"))
        assertTrue(shadowOf(car.playerWebView).lastEvaluatedJavascript.contains("__dtControl('play'"))
        assertTrue(recognizer.isDestroyed)
    }

    @Test
    fun micButtonWithoutMicrophoneSendsError() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // The reset clears any recognizer left by an earlier test, so the null check below means
        // none was created.
        ShadowSpeechRecognizer.reset()
        car.screen.carFullscreenMicBtn!!.performClick()
        idle()
        // Without the permission, a click on the microphone button sends the error text to the car
        // page.
        assertTrue(shadowOf(car.carWebView).lastEvaluatedJavascript.contains("Chưa cấp quyền Micro"))
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun assistantDucksSpeaksAndStops() {
        // Turning the assistant on ducks the player through __dtAssistantDuck(true).
        car.bridge.setAssistantActive(true)
        idle()
        assertTrue(shadowOf(car.playerWebView).lastEvaluatedJavascript.contains("__dtAssistantDuck(true)"))
        car.bridge.speakAssistant("Xin chào")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The TTS init callback is fired by hand with SUCCESS, and only after that is the spoken
        // text checked.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Xin chào", tts.lastSpokenText)
        car.bridge.stopAssistant()
        assertTrue(tts.isStopped)
    }
}
