/*
 * React Native bridge that starts and stops a screen and microphone recording run by
 * ScreenRecordService. start asks for MediaProjection consent through the current activity and
 * parks its promise; onActivityResult starts the service, which later reports back through the
 * companion's notify methods. Those resolve the parked promises and emit events under the
 * contract's event name. stop likewise parks its promise until the service reports stopped or
 * failed. Every outcome, errors included, resolves with a map carrying ok and reason instead of
 * rejecting.
 */
package me.bridadex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Bridge für den nativen Bildschirm-/Anruf-Recorder (MediaProjection-Bildschirm, Mikrofon-Audio).
 */
class CallRecorderModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx), ActivityEventListener {

  companion object {
    /**
     * onActivityResult ignores results whose request code differs from this one.
     */
    private const val CONSENT_REQUEST_CODE = ScreenRecorderContract.REQUEST_CODE

    // Aktuelle Modulinstanz; wird in invalidate() wieder geleert.
    @Volatile
    var instance: CallRecorderModule? = null

    /**
     * Löst die Promise auf, die JS gerade auf `start()` wartet, und sendet ein `started`-Event an JS.
     */
    fun notifyRecordingStarted(payload: WritableMap) {
      val mod = instance ?: return
      // A copy of the map is resolved to the start promise, since the bridge consumes what it is
      // handed; the map itself is then emitted as the started event.
      payload.putBoolean("ok", true)
      mod.resolveStart(payload.copy())
      payload.putString("event", "started")
      mod.emit(payload)
    }

    fun notifyRecordingStopped(payload: WritableMap) {
      val mod = instance ?: return
      // The promise is taken and cleared before resolving, so it is resolved at most once.
      val saved = mod.pendingStop
      mod.pendingStop = null
      saved?.resolve(payload.copy())
      mod.emit(payload)
    }

    /** Für reine Status-Pushes, ohne Promise-Auflösung. */
    fun publishRecordingState(payload: WritableMap) {
      instance?.emit(payload)
    }

    fun notifyRecordingFailed(reason: String) {
      val mod = instance ?: return
      val payload = Arguments.createMap()
      payload.putBoolean("ok", false)
      payload.putString("reason", reason)
      val startPending = mod.pendingStart
      // With a start pending, the failure only resolves that promise with an error map and emits
      // nothing; otherwise it is emitted as an "error" event. A copy is emitted because the
      // original map may still go to a pending stop promise.
      if (startPending != null) {
        mod.resolveStartError(reason)
      } else {
        payload.putString("event", "error")
        mod.emit(payload.copy())
      }
      val stopPending = mod.pendingStop
      mod.pendingStop = null
      stopPending?.resolve(payload)
    }
  }

  private var pendingStart: Promise? = null
  private var pendingStop: Promise? = null
  private var startTimeout: Runnable? = null
  private val handler = Handler(Looper.getMainLooper())

  override fun getName(): String = ScreenRecorderContract.MODULE_NAME

  /**
   * The module constructed most recently receives the service callbacks.
   */
  init {
    instance = this
    ctx.addActivityEventListener(this)
  }

  override fun getConstants(): MutableMap<String, Any> = mutableMapOf(
    "supported" to true,
    "apiLevel" to Build.VERSION.SDK_INT,
    "remoteAudio" to false,
    "remoteAudioBlocker" to ScreenRecorderContract.REMOTE_AUDIO_REASON,
    "audioSource" to ScreenRecorderContract.AUDIO_MICROPHONE,
    "videoSource" to ScreenRecorderContract.VIDEO_SCREEN,
  )

  /** Startet die Aufnahme. Der Systemdialog (MediaProjection-Consent) muss im Vordergrund bestätigt werden. */
  @ReactMethod
  fun start(promise: Promise) {
    val service = ScreenRecordService.instance
    // The checks run in this order: already recording, start already pending, no foreground
    // activity, no projection manager. Each resolves an error map at once.
    if (service != null && service.isRecording()) {
      promise.resolve(errorMap(ScreenRecorderContract.REASON_ALREADY_RECORDING))
      return
    }
    if (pendingStart != null) {
      promise.resolve(errorMap(ScreenRecorderContract.REASON_BUSY))
      return
    }
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.resolve(errorMap(ScreenRecorderContract.REASON_NOT_FOREGROUND))
      return
    }
    val pm = ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
    if (pm == null) {
      promise.resolve(errorMap(ScreenRecorderContract.REASON_NOT_SUPPORTED))
      return
    }
    // Der Consent-Rückgabewert startet den ScreenRecordService (siehe onActivityResult).
    // Das Start-Promise bleibt pending, bis der Dienst `notifyRecordingStarted` meldet oder der Timeout greift.
    pendingStart = promise
    startTimeout = Runnable { resolveStartError(ScreenRecorderContract.REASON_TIMEOUT) }
    // After 60,000 ms without consent or a service start, the pending start resolves with the
    // timeout reason.
    handler.postDelayed(startTimeout!!, 60_000)
    val intent = pm.createScreenCaptureIntent()
    // If the consent dialog cannot be launched, the start resolves as permission denied.
    activity.runOnUiThread {
      try {
        activity.startActivityForResult(intent, CONSENT_REQUEST_CODE)
      } catch (e: Throwable) {
        CallLogBuffer.add("RECORDER", "consent failed ${e.javaClass.simpleName}")
        resolveStartError(ScreenRecorderContract.REASON_PERMISSION_DENIED)
      }
    }
  }

  /** Beendet die Aufnahme. Das Ergebnis kommt erst, wenn der Dienst das Ende meldet. */
  @ReactMethod
  fun stop(promise: Promise) {
    val service = ScreenRecordService.instance
    if (service == null || !service.isRecording()) {
      promise.resolve(errorMap(ScreenRecorderContract.REASON_NOT_RECORDING))
      return
    }
    // A second stop while one is pending resolves busy; the first keeps waiting for the service.
    if (pendingStop != null) {
      promise.resolve(errorMap(ScreenRecorderContract.REASON_BUSY))
      return
    }
    pendingStop = promise
    service.stopRecording("user")
  }

  @ReactMethod
  fun getStatus(promise: Promise) {
    val service = ScreenRecordService.instance
    if (service != null && service.isRecording()) {
      // Without a recording service the status map holds only recording=false.
      promise.resolve(service.statusMap())
      return
    }
    val map = Arguments.createMap()
    map.putBoolean("recording", false)
    promise.resolve(map)
  }

  override fun onActivityResult(
    activity: Activity,
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    // Results also arrive after the timeout has already resolved the start; pendingStart is then
    // null and they are ignored.
    if (requestCode != CONSENT_REQUEST_CODE || pendingStart == null) return
    if (resultCode != Activity.RESULT_OK || data == null) {
      resolveStartError(ScreenRecorderContract.REASON_PERMISSION_DENIED)
      return
    }
    val ok = ScreenRecordService.start(ctx, resultCode, data)
    if (!ok) {
      resolveStartError(ScreenRecorderContract.REASON_START_FAILED)
    }
    // Bei ok=true steht die Promise-Auflösung aus, bis der Dienst den Start meldet.
  }

  override fun onNewIntent(intent: Intent) {}

  override fun invalidate() {
    ctx.removeActivityEventListener(this)
    // The timeout is removed so it cannot fire after teardown. instance is cleared only if it
    // still points here, so a newer module stays attached.
    clearStartTimeout()
    if (instance === this) {
      instance = null
    }
    super.invalidate()
  }

  private fun resolveStart(payload: WritableMap) {
    clearStartTimeout()
    val saved = pendingStart
    // Clearing before resolving lets a late timeout or failure find nothing to resolve again.
    pendingStart = null
    saved?.resolve(payload)
  }

  private fun resolveStartError(reason: String) {
    clearStartTimeout()
    val saved = pendingStart
    pendingStart = null
    saved?.resolve(errorMap(reason))
  }

  private fun clearStartTimeout() {
    startTimeout?.let { handler.removeCallbacks(it) }
    startTimeout = null
  }

  private fun errorMap(reason: String): WritableMap {
    val map = Arguments.createMap()
    map.putBoolean("ok", false)
    map.putString("reason", reason)
    return map
  }

  private fun emit(payload: WritableMap) {
    // Any exception from the emitter is swallowed, so emit never throws into the service
    // callbacks.
    runCatching {
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(ScreenRecorderContract.EVENT_NAME, payload)
    }
  }

  /**
   * Empty hooks that React Native's NativeEventEmitter calls on the module; the events are sent
   * regardless.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}
}
