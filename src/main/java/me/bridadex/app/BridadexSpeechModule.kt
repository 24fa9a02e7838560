/*
 * Wraps the Android SpeechRecognizer as a React Native module that keeps dictating until the
 * client stops it. start checks permission and service availability, builds a fresh recognizer and
 * holds its promise until the recognizer reports ready, fails, times out or is stopped. The
 * listener emits partial and final text as device events, and after each result or silence error
 * it schedules another startListening while wantListening stays true. stopInternal ends a session
 * and destroys the recognizer after a delay. Every bridge entry point posts to the main looper, so
 * the mutable fields are only touched there.
 */
package me.bridadex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

@Suppress("unused")
class BridadexSpeechModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  /**
   * The recognizer is created, started and destroyed on this main-looper handler, so its use and
   * the listener callbacks stay on one thread.
   */
  private val main = Handler(Looper.getMainLooper())
  private var recognizer: SpeechRecognizer? = null

  /**
   * A non-null value means a start is pending; start answers "busy" while it is set, and
   * resolveStart clears it so the promise resolves only once.
   */
  private var startPromise: Promise? = null
  /**
   * The timer fields are kept so that cancelTimers can remove whichever of them is still pending.
   */
  private var startTimeout: Runnable? = null
  private var restartTimeout: Runnable? = null
  private var destroyTimeout: Runnable? = null

  private var language = DEFAULT_LANGUAGE
  private var preferOffline = true
  /**
   * wantListening is the session's intent and stays true across automatic restarts, while
   * listening only covers the span from ready to end of speech.
   */
  private var wantListening = false
  private var listening = false
  /**
   * Copied into every start result and reset by destroyRecognizer.
   */
  private var onDevice = false

  private val listener = object : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
      listening = true
      emitState(true)
      // On a restart startPromise is already null, so this call only clears the start timeout.
      resolveStart(true, "listening")
    }

    override fun onBeginningOfSpeech() = Unit
    override fun onRmsChanged(rmsdB: Float) = Unit
    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() {
      listening = false
    }

    // While a start is pending, the promise is resolved with the failure first. A silence error
    // such as ERROR_SPEECH_TIMEOUT ("speech_timeout") still schedules a retry 450 ms later. An
    // error like ERROR_NETWORK ("network") ends the session and emits an error event instead.
    override fun onError(error: Int) {
      listening = false
      val code = errorCode(error)
      val message = errorMessage(error)
      if (startPromise != null) {
        resolveStart(false, code, message)
        if (isTransient(code)) {
          scheduleRestart()
        } else {
          wantListening = false
          emitError(code, message)
          emitState(false)
          stopInternal(cancel = false)
        }
        return
      }

      emitState(false)
      if (isTransient(code)) {
        scheduleRestart()
      } else {
        wantListening = false
        emitError(code, message)
        stopInternal(cancel = false)
      }
    }

    // stopInternal clears wantListening before calling stopListening, so results that arrive after
    // a stop take the else branch.
    override fun onResults(results: Bundle?) {
      listening = false
      val text = firstResult(results)
      if (!text.isNullOrEmpty()) emitFinal(text)
      if (wantListening) {
        scheduleRestart()
      } else {
        emitState(false)
        stopInternal(cancel = false)
      }
    }

    // Partial text is only forwarded and does not change listening or the restart logic.
    override fun onPartialResults(partialResults: Bundle?) {
      val text = firstResult(partialResults)
      if (!text.isNullOrEmpty()) emitPartial(text)
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit
  }

  override fun getName(): String = NAME

  @ReactMethod
  fun getStatus(promise: Promise) {
    main.post {
      val available = SpeechRecognizer.isRecognitionAvailable(ctx)
      val granted = hasMicPermission()
      val map = Arguments.createMap().apply {
        putBoolean("available", available && granted)
        putString(
          "reason",
          when {
            !available -> "unavailable"
            !granted -> "permission_denied"
            else -> "available"
          }
        )
        putBoolean("onDevice", onDeviceAvailable())
      }
      promise.resolve(map)
    }
  }

  @ReactMethod
  fun start(options: ReadableMap, promise: Promise) {
    main.post {
      // Any of the three flags counts as a running session, including the gap between an automatic
      // restart being scheduled and its run.
      if (listening || wantListening || startPromise != null) {
        promise.resolve(startResult(false, "busy", onDevice, "recognition is already running"))
        return@post
      }

      if (!hasMicPermission()) {
        promise.resolve(startResult(false, "permission_denied", false, "RECORD_AUDIO is not granted"))
        return@post
      }

      if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
        promise.resolve(startResult(false, "unavailable", false, "no recognition service"))
        return@post
      }

      // A missing key or a null language both fall back to DEFAULT_LANGUAGE. These values are
      // stored so that later restarts rebuild the same intent.
      language = if (options.hasKey("language")) {
        options.getString("language") ?: DEFAULT_LANGUAGE
      } else {
        DEFAULT_LANGUAGE
      }
      preferOffline = if (options.hasKey("preferOffline")) {
        options.getBoolean("preferOffline")
      } else {
        true
      }

      // A destroy left pending by an earlier stop would null this new recognizer and drop the new
      // promise when it fires, so it is cancelled before anything else.
      cancelTimers()
      try {
        recognizer?.destroy()
        val wantOnDevice = onDeviceAvailable()
        // The on-device recognizer is used only on API 31 or later when the device reports it
        // available; otherwise the default service recognizer is created.
        recognizer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && wantOnDevice) {
          SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
        } else {
          SpeechRecognizer.createSpeechRecognizer(ctx)
        }
        onDevice = wantOnDevice
        recognizer?.setRecognitionListener(listener)
        wantListening = true
        startPromise = promise

        // If no ready callback arrives within START_TIMEOUT_MS (3 s), the start resolves as
        // "timeout" and the session is stopped.
        val timeout = Runnable {
          if (startPromise != null) {
            resolveStart(false, "timeout", "recognition did not become ready")
            stopInternal(cancel = false)
          }
        }
        startTimeout = timeout
        main.postDelayed(timeout, START_TIMEOUT_MS)
        // startListening runs last so that any early callback already sees startPromise and the
        // timeout in place.
        recognizer?.startListening(buildIntent())
      } catch (error: Throwable) {
        resolveStart(false, "failed", error.message ?: "could not start recognition")
        stopInternal(cancel = false)
      }
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    main.post {
      // Resolves a pending start as "stopped" if there is one; the stop promise itself always
      // resolves true.
      resolveStart(false, "stopped", "stopped by client")
      stopInternal(cancel = false)
      promise.resolve(true)
    }
  }

  /**
   * React Native's JS event emitter calls these two methods on the module. They only accept the
   * calls, because events are sent regardless of subscribers.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Int) = Unit

  /** When the React context goes away, the session's timers and recognizer are released. */
  override fun invalidate() {
    // Unlike stopInternal, cleanup here destroys the recognizer at once instead of after
    // DESTROY_DELAY_MS.
    main.post {
      cancelTimers()
      wantListening = false
      destroyRecognizer()
    }
    super.invalidate()
  }

  /**
   * The intent is rebuilt on every start and restart from the stored language and preferOffline.
   * It asks for one hypothesis plus partial results.
   */
  private fun buildIntent(): Intent {
    return Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
      putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
      putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
      putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
      putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.packageName)
      if (preferOffline) putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
    }
  }

  // First non-blank recognition hypothesis, trimmed.
  private fun firstResult(bundle: Bundle?): String? {
    // For example, ["", "  hello "] yields "hello"; a null bundle or all-blank hypotheses yield
    // null.
    return bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
      ?.firstOrNull { !it.isNullOrBlank() }
      ?.trim()
  }

  private fun scheduleRestart() {
    // The guard allows at most one pending restart and does nothing once the session is no longer
    // wanted.
    if (!wantListening || restartTimeout != null) return
    listening = false
    emitState(false)
    val restart = Runnable {
      // The field is cleared before restarting so that the next result or error can schedule
      // another restart.
      restartTimeout = null
      if (wantListening) startListeningInternal()
    }
    restartTimeout = restart
    main.postDelayed(restart, RESTART_DELAY_MS)
  }

  private fun startListeningInternal() {
    if (!wantListening) return
    try {
      // The existing recognizer is reused; only start creates a new one.
      recognizer?.startListening(buildIntent())
    } catch (error: Throwable) {
      wantListening = false
      emitError("failed", error.message ?: "could not restart recognition")
      emitState(false)
      stopInternal(cancel = false)
    }
  }

  /**
   * cancel chooses cancel() over stopListening(). Every call in this class passes false, so the
   * service can still deliver pending results.
   */
  private fun stopInternal(cancel: Boolean) {
    // This also removes any earlier pending destroy, so only the one posted below remains.
    cancelTimers()
    wantListening = false
    listening = false

    val current = recognizer
    try {
      if (cancel) {
        current?.cancel()
      } else {
        current?.stopListening()
      }
    } catch (_: Throwable) {
    }
    emitState(false)

    // The recognizer is destroyed after a delay so it can deliver its final callbacks.
    val destroy = Runnable {
      destroyRecognizer()
    }
    destroyTimeout = destroy
    main.postDelayed(destroy, DESTROY_DELAY_MS)
  }

  /**
   * This resets onDevice and drops startPromise along with the recognizer.
   */
  private fun destroyRecognizer() {
    try {
      recognizer?.destroy()
    } catch (_: Throwable) {
    }
    recognizer = null
    onDevice = false
    startPromise = null
  }

  private fun resolveStart(ok: Boolean, reason: String, message: String? = null) {
    // The start timeout is cleared even when no promise is pending.
    startTimeout?.let { main.removeCallbacks(it) }
    startTimeout = null
    val promise = startPromise ?: return
    startPromise = null
    promise.resolve(startResult(ok, reason, onDevice, message))
  }

  private fun cancelTimers() {
    startTimeout?.let { main.removeCallbacks(it) }
    restartTimeout?.let { main.removeCallbacks(it) }
    destroyTimeout?.let { main.removeCallbacks(it) }
    startTimeout = null
    restartTimeout = null
    destroyTimeout = null
  }

  /**
   * The message key is left out when the message is null or blank.
   */
  private fun startResult(ok: Boolean, reason: String, device: Boolean, message: String?): WritableMap {
    return Arguments.createMap().apply {
      putBoolean("ok", ok)
      putString("reason", reason)
      putBoolean("onDevice", device)
      if (!message.isNullOrBlank()) putString("message", message)
    }
  }

  private fun emitState(state: Boolean) {
    emit("bridadexSpeechState", Arguments.createMap().apply { putBoolean("listening", state) })
  }

  private fun emitPartial(text: String) {
    emit("bridadexSpeechPartial", Arguments.createMap().apply { putString("text", text) })
  }

  private fun emitFinal(text: String) {
    emit("bridadexSpeechFinal", Arguments.createMap().apply { putString("text", text) })
  }

  private fun emitError(code: String, message: String) {
    emit(
      "bridadexSpeechError",
      Arguments.createMap().apply {
        putString("code", code)
        putString("message", message)
      },
    )
  }

  /**
   * Send failures are swallowed, for example when no JS runtime is attached.
   */
  private fun emit(event: String, payload: WritableMap) {
    try {
      ctx
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(event, payload)
    } catch (_: Throwable) {
    }
  }

  private fun hasMicPermission(): Boolean {
    return ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
  }

  private fun onDeviceAvailable(): Boolean {
    // Below API 31, and on any exception from the check, on-device recognition counts as
    // unavailable.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
    return try {
      SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)
    } catch (_: Throwable) {
      false
    }
  }

  private fun isTransient(code: String): Boolean {
    // Only these two codes count as silence to retry. Every other error code ends the session.
    return code == "no_match" || code == "speech_timeout"
  }

  /**
   * Several platform codes collapse into one string: both network codes become "network", and busy
   * and too-many-requests both become "busy". Unlisted codes become "failed".
   */
  private fun errorCode(error: Int): String = when (error) {
    SpeechRecognizer.ERROR_AUDIO -> "audio"
    SpeechRecognizer.ERROR_CLIENT -> "client"
    SpeechRecognizer.ERROR_NETWORK,
    SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
    -> "network"
    SpeechRecognizer.ERROR_NO_MATCH -> "no_match"
    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "busy"
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "permission_denied"
    SpeechRecognizer.ERROR_SERVER,
    SpeechRecognizer.ERROR_SERVER_DISCONNECTED,
    -> "server"
    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "speech_timeout"
    SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "busy"
    SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
    SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
    -> "language_not_supported"
    else -> "failed"
  }

  /**
   * This matches the branches of errorCode, so each code string always comes with the same
   * message.
   */
  private fun errorMessage(error: Int): String = when (error) {
    SpeechRecognizer.ERROR_AUDIO -> "audio input failed"
    SpeechRecognizer.ERROR_CLIENT -> "client error"
    SpeechRecognizer.ERROR_NETWORK,
    SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
    -> "network error"
    SpeechRecognizer.ERROR_NO_MATCH -> "no speech matched"
    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "recognizer is busy"
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "microphone permission is missing"
    SpeechRecognizer.ERROR_SERVER,
    SpeechRecognizer.ERROR_SERVER_DISCONNECTED,
    -> "recognition server error"
    SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "speech timeout"
    SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "too many recognition requests"
    SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
    SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
    -> "language is not supported"
    else -> "recognition failed"
  }

  companion object {
    const val NAME = "BridadexSpeech"
    private const val DEFAULT_LANGUAGE = "ru-RU"
    /**
     * The delays are milliseconds passed to postDelayed on the main handler.
     */
    private const val START_TIMEOUT_MS = 3_000L
    private const val RESTART_DELAY_MS = 450L
    private const val DESTROY_DELAY_MS = 1_200L
  }
}
