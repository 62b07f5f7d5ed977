package com.evmetor.auto.media

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.media.session.MediaButtonReceiver
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.lang.ref.WeakReference

object EvmeTorMediaController {
    private var mediaSession: MediaSessionCompat? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Also the fallback updateState uses for a blank title.
     */
    var currentTitle = "EvmeTor Auto"
        private set

    var currentArtist = "YouTube Trực Tiếp"
        private set

    private var currentPlaying = false

    /**
     * lastAppliedPlaying starts as null, so the first updateState never matches and is always
     * applied.
     */
    private var lastAppliedTitle = ""
    private var lastAppliedArtist = ""
    private var lastAppliedPlaying: Boolean? = null

    val isCurrentlyPlaying: Boolean
        get() = currentPlaying

    /**
     * Returns an empty response to cancel a matched request, or null to let the WebView load it.
     * Matching is a substring test on the lowercased full URL, so a match anywhere in the query
     * also counts.
     */
    fun shouldBlockAdRequest(url: String?): WebResourceResponse? {
        if (url.isNullOrBlank()) return null
        val lower = url.lowercase()
        // Ordinary googlevideo.com media requests pass; only those carrying one of the listed ad
        // parameters are matched.
        val isMajorAdEndpoint =
            lower.contains("doubleclick.net") ||
            lower.contains("googlesyndication.com") ||
            lower.contains("googleadservices.com") ||
            lower.contains("adservice.google.") ||
            lower.contains("imasdk.googleapis.com") ||
            lower.contains("s0.2mdn.net") ||
            lower.contains("google-analytics.com") ||
            lower.contains("googletagmanager.com") ||
            lower.contains("youtube.com/pagead/") ||
            lower.contains("youtube.com/ptracking") ||
            lower.contains("youtube.com/api/stats/ads") ||
            lower.contains("youtube.com/api/stats/atr") ||
            lower.contains("youtube.com/get_midroll_info") ||
            lower.contains("youtube.com/pcs/activeview") ||
            lower.contains("youtube.com/error_204") ||
            (lower.contains("googlevideo.com") &&
             (lower.contains("&oad=") || lower.contains("&adformat=") || lower.contains("&ad_type=")))

        if (isMajorAdEndpoint) {
            return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
        }
        return null
    }

    /**
     * Safe to inject repeatedly into one page: ad hooks, visibility blocking, CSS, the 950 ms loop
     * and the 500 ms duck loop are guarded by window flags and installed once. __dtVideoId,
     * __dtUserPaused and __dtReportedEnded are reset on every injection, and __dtControl is
     * redefined. Single quotes are removed from videoId because it is placed in a single-quoted
     * literal. assistantDucked is read when the script is built; later changes arrive through
     * __dtAssistantDuck.
     */
    fun buildDirectYouTubeInjectJs(videoId: String): String {
        return """
            (function() {
              try {
                Object.defineProperty(document, 'hidden', { get: function() { return false; }, configurable: true });
                Object.defineProperty(document, 'visibilityState', { get: function() { return 'visible'; }, configurable: true });
                document.hasFocus = function() { return true; };
              } catch(e) {}
              if (!window.__dtAdBlockInstalled) {
                window.__dtAdBlockInstalled = true;
                var cleanAdData = function(obj) {
                  if (!obj || typeof obj !== 'object') return obj;
                  try {
                    if ('adPlacements' in obj) obj.adPlacements = [];
                    if ('playerAds' in obj) obj.playerAds = [];
                    if ('adSlots' in obj) obj.adSlots = [];
                    if ('adBreakHeartbeatParams' in obj) delete obj.adBreakHeartbeatParams;
                    if (obj.playerResponse && typeof obj.playerResponse === 'object') {
                      if ('adPlacements' in obj.playerResponse) obj.playerResponse.adPlacements = [];
                      if ('playerAds' in obj.playerResponse) obj.playerResponse.playerAds = [];
                      if ('adSlots' in obj.playerResponse) obj.playerResponse.adSlots = [];
                    }
                  } catch(e) {}
                  return obj;
                };
                try { cleanAdData(window.ytInitialPlayerResponse); } catch(e) {}
                try {
                  var origParse = JSON.parse;
                  JSON.parse = function() {
                    var res = origParse.apply(this, arguments);
                    if (res && typeof res === 'object' && ('adPlacements' in res || 'playerAds' in res || 'adSlots' in res || 'playerResponse' in res)) {
                      cleanAdData(res);
                    }
                    return res;
                  };
                } catch(e) {}
                try {
                  if (window.Response && Response.prototype && Response.prototype.json) {
                    var origRespJson = Response.prototype.json;
                    Response.prototype.json = function() {
                      return origRespJson.apply(this, arguments).then(function(data) {
                        return cleanAdData(data);
                      });
                    };
                  }
                } catch(e) {}
              }
              try {
                if (window.ytInitialPlayerResponse) {
                  window.ytInitialPlayerResponse.adPlacements = [];
                  window.ytInitialPlayerResponse.playerAds = [];
                  window.ytInitialPlayerResponse.adSlots = [];
                }
              } catch(e) {}
              if (!window.__dtVisBlocker) {
                window.__dtVisBlocker = true;
                var stopEv = function(e) {
                  if (e && e.stopImmediatePropagation) e.stopImmediatePropagation();
                };
                document.addEventListener('visibilitychange', stopEv, true);
                document.addEventListener('webkitvisibilitychange', stopEv, true);
                window.addEventListener('visibilitychange', stopEv, true);
                window.addEventListener('pagehide', stopEv, true);
                window.addEventListener('freeze', stopEv, true);
                window.addEventListener('blur', stopEv, true);
                document.addEventListener('blur', stopEv, true);
                var recordTap = function(e) {
                  if (e && e.isTrusted) {
                    window.__dtLastDomTapAt = Date.now();
                  }
                };
                document.addEventListener('pointerdown', recordTap, true);
                document.addEventListener('touchstart', recordTap, true);
                try {
                  var origPause = HTMLMediaElement.prototype.pause;
                  window.__dtOrigPause = origPause;
                  HTMLMediaElement.prototype.pause = function() {
                    var allowTapPause = !window.__dtLastBgState &&
                      Date.now() >= (window.__dtForceResumeUntil || 0) &&
                      (Date.now() - (window.__dtLastDomTapAt || 0) <= 450);
                    if (!window.__dtAllowPause && !window.__dtUserPaused && !allowTapPause) {
                      return;
                    }
                    return origPause.apply(this, arguments);
                  };
                } catch(e) {}
              }
              if (!document.getElementById('__dt_yt_css')) {
                var head = document.head || document.documentElement;
                if (head) {
                  var st = document.createElement('style');
                  st.id = '__dt_yt_css';
                  st.textContent = 'ytm-mobile-topbar-renderer, .mobile-topbar-header, ytm-pivot-bar-renderer, #related, ytm-watch-metadata, ytm-item-section-renderer, ytm-comments-entry-point-header-renderer, ytm-engagement-panel-section-list-renderer, .ytm-autonav-bar, .ytp-caption-window-container, .caption-window, .ytp-caption-segment, .captions-text, ytm-closed-caption-renderer, .ytm-closed-caption-container, [id^="caption-window"], ytm-promoted-sparkles-web-renderer, ytm-promoted-video-renderer, ytm-companion-slot-renderer, ytm-mealbar-promo-renderer, ytm-statement-banner-renderer, .ytp-ad-module, .ytp-ad-overlay-container, .ytp-ad-player-overlay, .ytp-ad-player-overlay-layout, .ytp-ad-text-overlay, #player-ads, .ytp-ad-overlay-slot { display: none !important; opacity: 0 !important; visibility: hidden !important; pointer-events: none !important; } html, body, ytm-app { background: #05080F !important; width: 100% !important; height: 100% !important; overflow: hidden !important; margin: 0 !important; padding: 0 !important; } .player-container, #player-container-id, #player, .html5-video-player { position: fixed !important; inset: 0 !important; left: 0 !important; top: 0 !important; width: 100% !important; height: 100% !important; max-width: 100% !important; max-height: 100% !important; z-index: 9999 !important; background: #000 !important; } video.html5-main-video { position: fixed !important; inset: 0 !important; left: 0 !important; top: 0 !important; width: 100% !important; height: 100% !important; max-width: 100% !important; max-height: 100% !important; object-fit: contain !important; background: #000 !important; }';
                  head.appendChild(st);
                }
              }
              window.__dtVideoId = '${videoId.replace("'", "")}';
              window.__dtUserPaused = false;
              window.__dtReportedEnded = false;
              if (typeof window.__dtUserRate !== 'number') window.__dtUserRate = 1;
              if (typeof window.__dtLastBgState !== 'boolean') window.__dtLastBgState = false;
              if (typeof window.__dtForceResumeUntil !== 'number') window.__dtForceResumeUntil = 0;
              var isAdShowingNow = function() {
                var p = document.getElementById('movie_player') || document.querySelector('.html5-video-player');
                return !!(p && (p.classList.contains('ad-showing') || p.classList.contains('ad-interrupting')));
              };
              var handleAdIfAny = function(v) {
                var adActive = isAdShowingNow();
                var skipSelectors = 'button.ytp-ad-skip-button, button.ytp-skip-ad-button, .ytp-ad-skip-button-modern, button.ytp-ad-skip-button-modern, [id^="skip-button"] button, .ytp-ad-survey-answer-button';
                var skipBtn = document.querySelector(skipSelectors);
                if (skipBtn) {
                  try { skipBtn.click(); } catch(e) {}
                }
                if (adActive && v) {
                  window.__dtWasInAd = true;
                  try { v.muted = true; } catch(e) {}
                  try { v.playbackRate = 16; } catch(e) {}
                  try {
                    if (Number.isFinite(v.duration) && v.duration > 0 && v.currentTime < v.duration - 0.15) {
                      v.currentTime = v.duration - 0.05;
                    }
                  } catch(e) {}
                  return true;
                }
                if (window.__dtWasInAd && v) {
                  window.__dtWasInAd = false;
                  try { v.muted = false; } catch(e) {}
                  try { v.playbackRate = window.__dtUserRate || 1; } catch(e) {}
                }
                return false;
              };
              var disableCaptions = function(v) {
                try {
                  var changed = false;
                  if (v && v.textTracks) {
                    for (var i = 0; i < v.textTracks.length; i++) {
                      if (v.textTracks[i].mode !== 'disabled') {
                        v.textTracks[i].mode = 'disabled';
                        changed = true;
                      }
                    }
                  }
                  var nowMs = Date.now();
                  if (changed || !window.__dtLastCapCheck || nowMs - window.__dtLastCapCheck > 3000) {
                    window.__dtLastCapCheck = nowMs;
                    var ccBtn = document.querySelector('button.ytp-subtitles-button[aria-pressed="true"], button[aria-label*="Phụ đề"][aria-pressed="true"], button[aria-label*="Subtitles"][aria-pressed="true"]');
                    if (ccBtn) ccBtn.click();
                  }
                } catch(e) {}
              };
              var forcePlayDirect = function() {
                if (window.__dtUserPaused) return;
                var v = document.querySelector('video');
                if (!v || v.ended || v.seeking) return;
                if (v.muted && !isAdShowingNow()) v.muted = false;
                // Nếu video đang phát mượt rồi thì tuyệt đối không gọi play()/playVideo() lặp lại gây giật/rung tiếng!
                if (!v.paused) return;
                try {
                  var p = v.play();
                  if (p && p.catch) p.catch(function(){});
                } catch(e) {}
                var mp = document.getElementById('movie_player');
                if (mp && typeof mp.getPlayerState === 'function' && typeof mp.playVideo === 'function') {
                  try {
                    var st = mp.getPlayerState();
                    if (st !== 1 && st !== 0 && st !== 3) {
                      if (typeof mp.unMute === 'function' && !isAdShowingNow()) mp.unMute();
                      mp.playVideo();
                    }
                  } catch(e) {}
                }
                try {
                  if (window.EvmeTorDirectBridge && window.EvmeTorDirectBridge.ensureAudioActive) {
                    window.EvmeTorDirectBridge.ensureAudioActive();
                  }
                } catch(e) {}
              };
              window.__dtAssistantDuckOn = ${assistantDucked};
              var assistantVolumes = window.__dtAssistantVolumes = window.__dtAssistantVolumes || new Map();
              window.__dtAssistantDuck = function(active) {
                window.__dtAssistantDuckOn = active;
                document.querySelectorAll('video,audio').forEach(function(v) {
                  if (active) {
                    if (!assistantVolumes.has(v)) assistantVolumes.set(v, v.volume);
                    v.volume = Math.min(assistantVolumes.get(v), 0.12);
                  } else if (assistantVolumes.has(v)) { v.volume = assistantVolumes.get(v); assistantVolumes.delete(v); }
                });
              };
              if (!window.__dtAssistantDuckLoop) window.__dtAssistantDuckLoop = setInterval(function() { if (window.__dtAssistantDuckOn) window.__dtAssistantDuck(true); }, 500);
              window.__dtControl = function(action, val) {
                var v = document.querySelector('video');
                if (!v) return;
                if (action === 'play') {
                  window.__dtUserPaused = false;
                  window.__dtForceResumeUntil = Date.now() + 2500;
                  forcePlayDirect();
                } else if (action === 'pause') {
                  window.__dtUserPaused = true;
                  window.__dtForceResumeUntil = 0;
                  window.__dtAllowPause = true;
                  try { v.pause(); } finally { window.__dtAllowPause = false; }
                } else if (action === 'toggle') {
                  if (v.paused) {
                    window.__dtUserPaused = false;
                    window.__dtForceResumeUntil = Date.now() + 2500;
                    forcePlayDirect();
                  } else {
                    window.__dtUserPaused = true;
                    window.__dtForceResumeUntil = 0;
                    window.__dtAllowPause = true;
                    try { v.pause(); } finally { window.__dtAllowPause = false; }
                  }
                } else if (action === 'resumeAuto') {
                  if (!window.__dtUserPaused && !v.ended && v.paused) {
                    window.__dtForceResumeUntil = Date.now() + 3000;
                    forcePlayDirect();
                  }
                } else if (action === 'seekTo') {
                  v.currentTime = Math.max(0, Number(val) || 0);
                } else if (action === 'replay') {
                  window.__dtUserPaused = false;
                  window.__dtReportedEnded = false;
                  window.__dtForceResumeUntil = Date.now() + 2500;
                  v.currentTime = 0;
                  forcePlayDirect();
                } else if (action === 'seekBy') {
                  v.currentTime = Math.max(0, (v.currentTime || 0) + (Number(val) || 0));
                } else if (action === 'rate') {
                  window.__dtUserRate = Number(val) || 1;
                  if (!isAdShowingNow()) v.playbackRate = window.__dtUserRate;
                }
              };
              if (!window.__dtYtDirectInstalled) {
                window.__dtYtDirectInstalled = true;
                var emitNow = function() {
                  var v = document.querySelector('video');
                  if (!v) return;
                  var inAd = handleAdIfAny(v);
                  disableCaptions(v);
                  var guardActive = window.__dtLastBgState || (Date.now() < (window.__dtForceResumeUntil || 0));
                  var isEnded = !inAd && !!(v.ended || (v.duration > 6 && v.currentTime >= v.duration - 0.5));
                  if (guardActive && !window.__dtUserPaused && !isEnded && v.paused && !v.seeking) {
                    forcePlayDirect();
                  }
                  var reportPlaying = (!v.paused && !v.ended) || (guardActive && !window.__dtUserPaused && !isEnded);
                  if (window.EvmeTorDirectBridge && window.EvmeTorDirectBridge.reportState) {
                    window.EvmeTorDirectBridge.reportState(
                      window.__dtVideoId || '',
                      inAd ? 0 : Number(v.currentTime || 0),
                      inAd ? 0 : Number(v.duration || 0),
                      reportPlaying,
                      isEnded && !window.__dtReportedEnded,
                      document.title || 'YouTube'
                    );
                  }
                  if (isEnded) window.__dtReportedEnded = true;
                };
                var scheduleResumeCheck = function() {
                  if (window.__dtUserPaused) return;
                  window.__dtForceResumeUntil = Date.now() + 3000;
                  forcePlayDirect();
                  if (window.__dtResumeTimer) clearTimeout(window.__dtResumeTimer);
                  window.__dtResumeTimer = setTimeout(function() {
                    forcePlayDirect();
                  }, 350);
                };
                window.addEventListener('evmetor-app-bg', function(ev) {
                  var bg = !!(ev && ev.detail && ev.detail.background);
                  window.__dtLastBgState = bg;
                  scheduleResumeCheck();
                  if (!bg) {
                    window.dispatchEvent(new Event('resize'));
                  }
                });
                window.addEventListener('focus', scheduleResumeCheck);
                setInterval(function() {
                  var confirmBtn = document.querySelector('ytm-confirm-dialog-renderer button, tp-yt-paper-dialog #confirm-button, yt-confirm-dialog-renderer #confirm-button');
                  if (confirmBtn && confirmBtn.offsetParent !== null) confirmBtn.click();
                  var unmuteBtn = document.querySelector('button.ytp-unmute');
                  if (unmuteBtn && unmuteBtn.offsetParent !== null && !isAdShowingNow()) unmuteBtn.click();
                  var cancelAuto = document.querySelector('.ytp-autonav-endscreen-upnext-cancel-button');
                  if (cancelAuto) cancelAuto.click();

                  var v = document.querySelector('video');
                  if (!v) return;
                  if (handleAdIfAny(v)) {
                    setTimeout(function() {
                      var vv = document.querySelector('video');
                      if (vv) handleAdIfAny(vv);
                    }, 150);
                  }
                  disableCaptions(v);
                  if (!v.__dtListeners) {
                    v.__dtListeners = true;
                    v.addEventListener('play', function() { window.__dtUserPaused = false; emitNow(); });
                    v.addEventListener('playing', function() { window.__dtUserPaused = false; emitNow(); });
                    v.addEventListener('loadedmetadata', function() { handleAdIfAny(v); disableCaptions(v); });
                    v.addEventListener('pause', function() {
                      var guardActive = window.__dtLastBgState || (Date.now() < (window.__dtForceResumeUntil || 0));
                      var allowTapPause = !guardActive && (Date.now() - (window.__dtLastDomTapAt || 0) <= 450);
                      if (allowTapPause) {
                        window.__dtUserPaused = true;
                        emitNow();
                      } else if (!window.__dtUserPaused && !v.ended) {
                        forcePlayDirect();
                      } else {
                        emitNow();
                      }
                    });
                    v.addEventListener('ended', emitNow);
                    v.addEventListener('seeked', emitNow);
                  }
                  if (v.paused && !window.__dtUserPaused && !v.ended && !v.seeking) {
                    forcePlayDirect();
                  }
                  emitNow();
                }, 950);
              }
            })();
        """.trimIndent()
    }

    private var phoneWebViewRef: WeakReference<WebView>? = null
    private var phoneYtWebViewRef: WeakReference<WebView>? = null
    private var carWebViewRef: WeakReference<WebView>? = null
    private var carYtWebViewRef: WeakReference<WebView>? = null
    /**
     * Kept so a car WebView attached later can be sent the last state at once.
     */
    @Volatile private var latestSyncStateJson = ""
    /**
     * Set by closePlayback and cleared only when a non-null phone or car app WebView is attached.
     */
    @Volatile private var playbackClosed = false
    @Volatile private var assistantDucked = false
    /**
     * Non-null while a voice capture holds playback; dispatchMediaAction and controlDirectPlayer
     * divert play, toggle and replay while it is set.
     */
    private var voicePauseOwner: Any? = null
    private var voiceResumeAfterCapture = false

    fun attachPhoneWebView(webView: WebView?) {
        if (webView != null) {
            playbackClosed = false
        }
        phoneWebViewRef = webView?.let { WeakReference(it) }
    }

    /**
     * A phone YouTube view attached during a car session is unloaded at once, so only the car
     * player makes sound.
     */
    fun attachPhoneYtWebView(webView: WebView?) {
        phoneYtWebViewRef = webView?.let { WeakReference(it) }
        if (isCarConnected()) silencePhonePlayback()
    }

    fun attachCarYtWebView(webView: WebView?) {
        carYtWebViewRef = webView?.let { WeakReference(it) }
    }

    /**
     * A car session exists exactly while this reference is live. The phone page is told of the
     * change, and on connect the last sync state is replayed so the car starts from the phone's
     * state.
     */
    fun attachCarWebView(webView: WebView?) {
        if (webView != null) {
            playbackClosed = false
        }
        carWebViewRef = webView?.let { WeakReference(it) }
        val connected = webView != null
        if (connected) silencePhonePlayback()
        mainHandler.post {
            phoneWebViewRef?.get()?.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('evmetor-car-connection', { detail: { connected: $connected } }));",
                null
            )
            if (connected && latestSyncStateJson.isNotBlank()) {
                // quote turns the JSON text into a JavaScript string literal, e.g. {"a":1} becomes
                // "{\"a\":1}", so the page receives a string to parse.
                val quoted = JSONObject.quote(latestSyncStateJson)
                carWebViewRef?.get()?.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('evmetor-native-sync', { detail: $quoted }));",
                    null
                )
            }
        }
    }

    /** Unloads the phone's YouTube WebView while the car display is connected. */
    fun silencePhonePlayback() {
        // Connection is rechecked inside the post because the car may disconnect before it runs; a
        // view already on about:blank is not reloaded.
        mainHandler.post {
            if (!isCarConnected()) return@post
            phoneYtWebViewRef?.get()?.apply {
                stopLoading()
                if (url != "about:blank") loadUrl("about:blank")
            }
        }
    }

    fun dispatchAssistant(text: String? = null) {
        mainHandler.post {
            // With no text the detail is an empty object.
            val detail = JSONObject().apply { text?.let { put("text", it) } }
            getPrimaryPlaybackWebView()?.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('evmetor-assistant-start', {detail: $detail}));", null
            )
        }
    }

    /**
     * Only one owner may hold a voice capture; a second caller gets false and its onPaused is
     * never run. Resume is recorded only if playback was running and not user-paused. Setting
     * userPaused keeps reclaim and foreground-resume paths from restarting audio during capture.
     */
    fun pauseForVoiceCapture(owner: Any, onPaused: () -> Unit): Boolean {
        if (voicePauseOwner != null) return false
        voicePauseOwner = owner
        voiceResumeAfterCapture = currentPlaying && !userPaused
        userPaused = true
        wasPlayingBeforeBg = false
        val carActive = isCarConnected()
        val ytWebView = if (carActive) carYtWebViewRef?.get() else phoneYtWebViewRef?.get()
        if (ytWebView == null) {
            // With no YouTube WebView there is nothing to pause, so the callback runs at once;
            // otherwise it runs after the pause script has been evaluated.
            onPaused()
        } else {
            ytWebView.evaluateJavascript(
                "window.__dtControl && window.__dtControl('pause', 0);",
                { onPaused() }
            )
        }
        return true
    }

    /**
     * Ignored unless called with the same owner object, compared by identity. When no resume is
     * due, userPaused stays true from the capture.
     */
    fun finishVoiceCapture(owner: Any) {
        if (voicePauseOwner !== owner) return
        val shouldResume = voiceResumeAfterCapture
        voicePauseOwner = null
        voiceResumeAfterCapture = false
        if (shouldResume) {
            dispatchMediaAction("play")
            controlDirectPlayer(isCarConnected(), "play", 0.0)
        }
    }

    /**
     * The flag is stored so scripts built later start ducked; the page caps each media element's
     * volume at 0.12 and restores its earlier volume when ducking ends.
     */
    fun setAssistantDucking(active: Boolean) {
        assistantDucked = active
        mainHandler.post {
            val web = if (isCarConnected()) carYtWebViewRef?.get() else phoneYtWebViewRef?.get()
            web?.evaluateJavascript(
                "window.__dtAssistantDuck && window.__dtAssistantDuck($active);", null
            )
        }
    }

    fun isCarConnected(): Boolean = carWebViewRef?.get() != null
    val isPlaybackClosed: Boolean
        get() = playbackClosed

    /**
     * The car app WebView takes precedence over the phone one.
     */
    private fun getPrimaryPlaybackWebView(): WebView? {
        return carWebViewRef?.get() ?: phoneWebViewRef?.get()
    }

    /**
     * payloadJson is spliced in unquoted, so it must already be a valid JavaScript object literal,
     * unlike syncState which quotes its input.
     */
    fun emitDirectPlayerState(isCar: Boolean, payloadJson: String) {
        mainHandler.post {
            val targetWebRef = if (isCar) carWebViewRef else phoneWebViewRef
            val targetWeb = targetWebRef?.get() ?: return@post
            targetWeb.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('evmetor-direct-state', { detail: $payloadJson }));",
                null
            )
        }
    }

    private var audioFocusRequest: AudioFocusRequest? = null
    private var hasAudioFocus = false
    private var wakeLock: PowerManager.WakeLock? = null

    // Mặc định ban đầu là false. Nguồn phát tự bật lên và đưa vào state thì mới lưu true.
    @Volatile private var wasPlayingBeforeBg = false
    @Volatile private var userPaused = false

    /**
     * Focus loss only clears the flag; nothing is paused here, and the next reclaim requests focus
     * again.
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                hasAudioFocus = true
            }
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                hasAudioFocus = false
            }
        }
    }

    /**
     * Stored before posting so later attaches can replay it. A "phone" source is forwarded to the
     * car page, any other source to the phone page.
     */
    fun syncState(source: String, jsonState: String) {
        latestSyncStateJson = jsonState
        val quoted = JSONObject.quote(jsonState)
        mainHandler.post {
            val targetWebRef = if (source == "phone") carWebViewRef else phoneWebViewRef
            val targetWeb = targetWebRef?.get() ?: return@post
            targetWeb.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('evmetor-native-sync', { detail: $quoted }));",
                null
            )
        }
    }

    val latestSyncState: String
        get() = latestSyncStateJson

    fun notifyYouTubeSession(signedIn: Boolean) {
        mainHandler.post {
            val js = "window.dispatchEvent(new CustomEvent('evmetor-youtube-session', { detail: { signedIn: $signedIn } }));"
            phoneWebViewRef?.get()?.evaluateJavascript(js, null)
            carWebViewRef?.get()?.evaluateJavascript(js, null)
        }
    }

    /**
     * Unlike dispatchMediaAction, this leaves userPaused, wasPlayingBeforeBg and voice-capture
     * state untouched.
     */
    fun sendRemoteMediaAction(action: String) {
        val safeAction = action.replace("'", "")
        mainHandler.post {
            val targetWeb = carWebViewRef?.get() ?: phoneWebViewRef?.get() ?: return@post
            targetWeb.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('evmetor-media-action', { detail: '$safeAction' }));",
                null
            )
        }
    }

    /**
     * Single quotes are stripped because the action is placed inside a single-quoted JavaScript
     * string. While a voice capture holds playback, play, replay and toggle only change whether
     * playback resumes after capture and are not forwarded; pause clears that and is still
     * forwarded; next, prev, rewind and forward pass straight through.
     */
    fun dispatchMediaAction(action: String) {
        val safeAction = action.replace("'", "")
        if (voicePauseOwner != null) {
            when (safeAction) {
                "pause" -> {
                    voiceResumeAfterCapture = false
                }
                "play", "replay" -> {
                    voiceResumeAfterCapture = true
                    return
                }
                "toggle" -> {
                    voiceResumeAfterCapture = !voiceResumeAfterCapture
                    return
                }
            }
        }

        when (safeAction) {
            "play" -> {
                userPaused = false
                wasPlayingBeforeBg = true
            }
            "pause" -> {
                userPaused = true
                wasPlayingBeforeBg = false
            }
            "toggle" -> {
                // Toggle inverts the last reported state: if currentPlaying is true, userPaused
                // becomes true and wasPlayingBeforeBg becomes false.
                val nextPaused = currentPlaying
                userPaused = nextPaused
                wasPlayingBeforeBg = !nextPaused
            }
            "replay" -> {
                userPaused = false
                wasPlayingBeforeBg = true
            }
        }

        mainHandler.post {
            getPrimaryPlaybackWebView()?.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('evmetor-media-action', { detail: '$safeAction' }));",
                null
            )
            
            // Replay is also sent straight to the YouTube player, the car one when a car WebView
            // is attached.
            if (safeAction == "replay") {
                val targetYtWeb = if (carWebViewRef?.get() != null) {
                    carYtWebViewRef?.get()
                } else {
                    phoneYtWebViewRef?.get()
                }
                targetYtWeb?.evaluateJavascript(
                    "window.__dtControl && window.__dtControl('replay', 0);",
                    null
                )
            }
        }
    }

    /**
     * A phone request during a car session unloads the phone player and is re-issued as a car
     * request. During voice capture resumeAuto is dropped outright, and play, replay and toggle
     * only adjust the resume flag.
     */
    fun controlDirectPlayer(isCar: Boolean, action: String, value: Double) {
        if (!isCar && isCarConnected()) {
            silencePhonePlayback()
            controlDirectPlayer(true, action, value)
            return
        }
        val safeAction = action.replace("'", "")
        if (voicePauseOwner != null) {
            when (safeAction) {
                "pause" -> {
                    voiceResumeAfterCapture = false
                }
                "play", "replay" -> {
                    voiceResumeAfterCapture = true
                    return
                }
                "resumeAuto" -> {
                    return
                }
                "toggle" -> {
                    voiceResumeAfterCapture = !voiceResumeAfterCapture
                    return
                }
            }
        }

        when (safeAction) {
            "play" -> {
                userPaused = false
                wasPlayingBeforeBg = true
            }
            "pause" -> {
                userPaused = true
                wasPlayingBeforeBg = false
            }
            "toggle" -> {
                val nextPaused = currentPlaying
                userPaused = nextPaused
                wasPlayingBeforeBg = !nextPaused
            }
            "replay" -> {
                userPaused = false
                wasPlayingBeforeBg = true
            }
            "resumeAuto" -> {
                userPaused = false
                wasPlayingBeforeBg = true
            }
        }
        
        mainHandler.post {
            val targetWeb = if (isCar) carYtWebViewRef?.get() else phoneYtWebViewRef?.get()
            // value is written as a Kotlin Double, e.g. 0.0 becomes "0.0"; unknown actions still
            // reach the page and are ignored by __dtControl there.
            targetWeb?.evaluateJavascript(
                "window.__dtControl && window.__dtControl('$safeAction', $value);",
                null
            )
        }
    }

    /**
     * DPAD_CENTER opens the assistant only during a car session. Assistant keys are consumed on
     * repeats as well, but trigger only on the first event. Unmapped keys return false so the
     * caller keeps its default handling.
     */
    fun handleHardwareKeyCode(keyCode: Int, repeatCount: Int = 0): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && isCarConnected()) {
            if (repeatCount == 0) dispatchAssistant()
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_CALL ||
            keyCode == KeyEvent.KEYCODE_ASSIST ||
            keyCode == KeyEvent.KEYCODE_VOICE_ASSIST) {
            if (repeatCount == 0) dispatchAssistant()
            return true
        }
        val action = when (keyCode) {
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "toggle"
            KeyEvent.KEYCODE_MEDIA_PLAY -> "play"
            KeyEvent.KEYCODE_MEDIA_PAUSE -> "pause"
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_NAVIGATE_NEXT -> "next"
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_NAVIGATE_PREVIOUS -> "prev"
            KeyEvent.KEYCODE_MEDIA_REWIND -> "rewind"
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "forward"
            else -> null
        } ?: return false
        dispatchMediaAction(action)
        return true
    }

    /**
     * Created once and reused until closePlayback releases it. The application context avoids
     * holding an activity. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
     */
    fun ensureSession(context: Context): MediaSessionCompat {
        val existing = mediaSession
        if (existing != null) return existing

        val appContext = context.applicationContext
        val componentName = ComponentName(appContext, MediaButtonReceiver::class.java)
        val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON).apply {
            component = componentName
        }
        val mediaButtonPendingIntent = PendingIntent.getBroadcast(
            appContext,
            0,
            mediaButtonIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val session = MediaSessionCompat(
            appContext,
            "EvmeTorGlobalSession",
            componentName,
            mediaButtonPendingIntent
        ).apply {
            @Suppress("DEPRECATION")
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
            setMediaButtonReceiver(mediaButtonPendingIntent)
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() { dispatchMediaAction("play") }
                override fun onPause() { dispatchMediaAction("pause") }
                override fun onSkipToNext() { dispatchMediaAction("next") }
                override fun onSkipToPrevious() { dispatchMediaAction("prev") }
                override fun onFastForward() { dispatchMediaAction("forward") }
                override fun onRewind() { dispatchMediaAction("rewind") }
                override fun onPlayFromSearch(query: String?, extras: Bundle?) {
                    if (!query.isNullOrBlank()) dispatchAssistant("Phát $query")
                    else dispatchMediaAction("play")
                }
                // Stop closes the app only in a phone-only session; during a car session it is
                // ignored.
                override fun onStop() {
                    if (!isCarConnected()) {
                        EvmeTorMediaService.closeWhenPhoneExits(appContext)
                    }
                }
                // Only ACTION_DOWN is handled so one press produces one action; key-up events and
                // unmapped keys fall through to the default handling.
                override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
                    val event = mediaButtonEvent
                        .getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    if (event?.action == KeyEvent.ACTION_DOWN &&
                        handleHardwareKeyCode(event.keyCode, event.repeatCount)) return true
                    return super.onMediaButtonEvent(mediaButtonEvent)
                }
            })
            isActive = true
        }

        mediaSession = session
        applyMetadataAndState(session)
        return session
    }

    /**
     * Created once and acquired without a timeout, so it is held until a call with hold false. The
     * isHeld checks keep the reference-counted lock from being acquired twice. Errors are
     * swallowed.
     */
    @Suppress("DEPRECATION")
    private fun updateWakeLock(context: Context, hold: Boolean) {
        try {
            if (hold) {
                if (wakeLock == null) {
                    val pm = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EvmeTorAuto::BgAudioLock")
                }
                if (wakeLock?.isHeld == false) {
                    wakeLock?.acquire()
                }
            } else {
                if (wakeLock?.isHeld == true) {
                    wakeLock?.release()
                }
            }
        } catch (e: Exception) {
            // Safe avoid lock error
        }
    }

    /**
     * The position is reported as unknown: the video's position is not kept here.
     */
    private fun applyMetadataAndState(session: MediaSessionCompat) {
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "EvmeTor Auto")
            .build()
        session.setMetadata(metadata)

        val state = if (currentPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        val playbackState = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                    PlaybackStateCompat.ACTION_PAUSE or
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                    PlaybackStateCompat.ACTION_FAST_FORWARD or
                    PlaybackStateCompat.ACTION_REWIND or
                    PlaybackStateCompat.ACTION_STOP or
                    PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
            )
            .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
            .build()
        session.setPlaybackState(playbackState)
    }

    /**
     * Does nothing after an explicit pause; focus is requested only when not already held.
     */
    fun reclaimAudioFocusIfPlaying(context: Context) {
        if (userPaused) return
        if (currentPlaying || wasPlayingBeforeBg) {
            mainHandler.post {
                updateWakeLock(context, true)
                if (!hasAudioFocus) {
                    updateAudioFocus(context, true)
                }
            }
        }
    }

    /**
     * Marks playback as worth restoring even if no playing state has been reported yet.
     */
    fun ensureAudioActive(context: Context) {
        if (userPaused) return
        wasPlayingBeforeBg = true
        mainHandler.post {
            updateWakeLock(context, true)
            if (!hasAudioFocus) updateAudioFocus(context, true)
        }
    }

    /**
     * Skipped during voice capture. A phone coming to the foreground during a car session only
     * unloads the phone player.
     */
    fun resumePlaybackOnForeground(context: Context, isCar: Boolean) {
        if (voicePauseOwner != null) return
        if (!isCar && isCarConnected()) {
            silencePhonePlayback()
            return
        }
        if (userPaused) return
        mainHandler.post {
            if (currentPlaying || wasPlayingBeforeBg) {
                updateWakeLock(context, true)
                if (!hasAudioFocus) updateAudioFocus(context, true)
            }

            // Báo cho cả hai WebView rằng ứng dụng đã trở lại tiền cảnh
            val targetYtForResize = if (isCar) carYtWebViewRef?.get() else phoneYtWebViewRef?.get()
            targetYtForResize?.evaluateJavascript("window.dispatchEvent(new Event('resize'));window.dispatchEvent(new CustomEvent('evmetor-app-bg', { detail: { background: false } }));", null)
            val targetReactForResize = if (isCar) carWebViewRef?.get() else phoneWebViewRef?.get()
            targetReactForResize?.evaluateJavascript("window.dispatchEvent(new Event('resize'));window.dispatchEvent(new CustomEvent('evmetor-app-bg', { detail: { background: false } }));", null)

            // Tiếp tục phát sau một khoảng trễ ngắn
            mainHandler.postDelayed({
                if (!userPaused && (isCar || !isCarConnected())) {
                    val targetYt = if (isCar) carYtWebViewRef?.get() else phoneYtWebViewRef?.get()
                    targetYt?.evaluateJavascript("window.__dtControl && window.__dtControl('resumeAuto', 0);", null)
                }
            }, 350L)
        }
    }

    /**
     * The request is built once and reused so abandoning uses the same object that was granted. A
     * delayed grant counts as held.
     */
    private fun updateAudioFocus(context: Context, shouldHoldFocus: Boolean) {
        try {
            val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (shouldHoldFocus && !hasAudioFocus) {
                if (audioFocusRequest == null) {
                    val attributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                    audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .build()
                }
                val result = audioManager.requestAudioFocus(audioFocusRequest!!)
                hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED || result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED
            } else if (!shouldHoldFocus && hasAudioFocus) {
                audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
                hasAudioFocus = false
            }
        } catch (e: Exception) {
            // Protect against audio service crashes
        }
    }

    /**
     * Updates the media session from a page report; skipped entirely once playback is closed. An
     * identical title, artist and playing flag after defaults applied is dropped before any system
     * call, so frequent page reports cost nothing.
     */
    fun updateState(
        context: Context,
        title: String,
        artist: String,
        isPlaying: Boolean
    ) {
        if (playbackClosed) return
        val safeTitle = title.ifBlank { "EvmeTor Auto" }
        val safeArtist = artist.ifBlank { "YouTube Trực Tiếp" }

        // Latched before the dedupe return, so a repeated "playing" report still marks playback as
        // something to restore.
        if (isPlaying) {
            wasPlayingBeforeBg = true
        }

        // Tránh gọi redundant update nếu trạng thái giống hệt lần trước
        if (safeTitle == lastAppliedTitle && safeArtist == lastAppliedArtist && lastAppliedPlaying == isPlaying) {
            return
        }
        lastAppliedTitle = safeTitle
        lastAppliedArtist = safeArtist
        lastAppliedPlaying = isPlaying

        currentTitle = safeTitle
        currentArtist = safeArtist
        currentPlaying = isPlaying

        // Wake lock and focus stay held while playing, and also while paused by something other
        // than the user after playback had started, so a pause from backgrounding does not drop
        // the engine.
        val shouldHoldEngine = isPlaying || (!userPaused && wasPlayingBeforeBg)
        mainHandler.post {
            // Checked again because closePlayback may run between posting and running this block.
            if (playbackClosed) return@post
            val session = ensureSession(context)
            updateWakeLock(context, shouldHoldEngine)
            updateAudioFocus(context, shouldHoldEngine)
            applyMetadataAndState(session)

            // Khởi động foreground service
            try {
                val serviceIntent = Intent(context.applicationContext, EvmeTorMediaService::class.java)
                ContextCompat.startForegroundService(context.applicationContext, serviceIntent)
            } catch (e: Exception) {
                // Bỏ qua lỗi khởi động service
            }
        }
    }

    /**
     * Flags are set first so that updateState, reclaim and resume calls arriving afterwards bail
     * out.
     */
    fun closePlayback(context: Context) {
        playbackClosed = true
        userPaused = true
        currentPlaying = false
        wasPlayingBeforeBg = false
        // Drops every pending post on the main handler, including the 350 ms delayed resume and
        // queued JavaScript dispatches.
        mainHandler.removeCallbacksAndMessages(null)
        // Only the phone WebViews are blanked; car WebViews are left loaded. distinct avoids
        // loading about:blank twice when both references point to the same view.
        listOf(phoneYtWebViewRef?.get(), phoneWebViewRef?.get())
            .filterNotNull()
            .distinct()
            .forEach { web ->
                web.stopLoading()
                web.loadUrl("about:blank")
            }
        // STOPPED is published before release so connected controllers see a stop rather than the
        // last paused or playing state.
        mediaSession?.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_STOPPED, 0, 0.0f)
                .build()
        )
        mediaSession?.isActive = false
        mediaSession?.release()
        mediaSession = null
        // Cleared so the next updateState after reopening is not deduped against the closed
        // session.
        lastAppliedTitle = ""
        lastAppliedArtist = ""
        lastAppliedPlaying = null
        releaseAll(context)
    }

    /**
     * Releases only the wake lock and audio focus; the media session is left as it is.
     */
    fun releaseAll(context: Context) {
        updateWakeLock(context, false)
        updateAudioFocus(context, false)
    }
}
