/*
 * Exposes the native call layer to React Native JavaScript as the "CallBridge" module. It reports
 * build and device constants, and it starts a call through CallForegroundService after permission
 * checks. markConnected, setSpeaker, setVideo and end are forwarded to the running service
 * instance. getSnapshot reports CallState and getLogs returns the log buffer. Events flow back to
 * JS through companion emitters that use the most recently constructed module, stored at init.
 */
package me.bridadex.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class CallBridgeModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  init {
    // The last constructed module becomes the target of the static emitters; until one exists they
    // return without emitting.
    instance = this
  }

  override fun getName(): String = NAME

  override fun getConstants(): MutableMap<String, Any> =
    mutableMapOf(
      "versionName" to BuildConfig.VERSION_NAME,
      "versionCode" to BuildConfig.VERSION_CODE,
      "buildCommit" to BuildConfig.BRIDADEX_BUILD_COMMIT,
      "buildDirty" to BuildConfig.BRIDADEX_BUILD_DIRTY,
      "abi" to Build.SUPPORTED_ABIS.joinToString(","),
      "androidRelease" to Build.VERSION.RELEASE,
      "androidSdk" to Build.VERSION.SDK_INT,
      "device" to "${Build.MANUFACTURER} ${Build.MODEL}"
    )

  @ReactMethod
  fun start(options: ReadableMap, promise: Promise) {
    // A missing or non-"video" kind means audio, and video without CAMERA permission is
    // downgraded, e.g. kind "video" with camera denied becomes "audio".
    val requestedKind = if (options.hasKey("kind") && options.getString("kind") == "video") "video" else "audio"
    val kind = if (requestedKind == "video" && !hasPermission(Manifest.permission.CAMERA)) "audio" else requestedKind
    val title = options.getString("title") ?: AppLocale.string(ctx, R.string.notification_call_default_title)
    val peer = options.getString("peer") ?: ""
    // An absent or null callId becomes the empty string.
    val callId = if (options.hasKey("callId")) options.getString("callId") ?: "" else ""
    // Without microphone permission no service is started: call state and the screen flag are
    // reset, any ongoing notification is removed, and JS gets false rather than a rejection.
    if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
      CallLogBuffer.add("BRIDGE", "start refused: RECORD_AUDIO missing")
      CallState.active = false
      CallState.callId = ""
      setKeepScreenOn(false)
      CallNotifications.cancelOngoing(ctx)
      promise.resolve(false)
      return
    }
    // Stored before the service starts and cleared again if start reports failure, so a failed
    // start leaves no callId behind.
    CallState.callId = callId
    CallLogBuffer.add("BRIDGE", "start kind=$kind requested=$requestedKind")
    setKeepScreenOn(true)
    val started = CallForegroundService.start(ctx, kind, title, peer, callId)
    if (!started) {
      CallState.callId = ""
      setKeepScreenOn(false)
      CallNotifications.cancelOngoing(ctx)
    }
    promise.resolve(started)
  }

  /**
   * When no service instance is running the call is skipped, but the promise still resolves true;
   * setSpeaker and setVideo behave the same way.
   */
  @ReactMethod
  fun markConnected(promise: Promise) {
    CallForegroundService.instance?.markConnected()
    promise.resolve(true)
  }

  @ReactMethod
  fun setSpeaker(on: Boolean, promise: Promise) {
    CallForegroundService.instance?.setSpeaker(on)
    promise.resolve(true)
  }

  @ReactMethod
  fun canUseFullScreenIntent(promise: Promise) {
    // Before Android 14 there is no per-app check to make, so permission is reported as granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      promise.resolve(true)
      return
    }
    val manager = ctx.getSystemService(NotificationManager::class.java)
    // A null NotificationManager is reported as false.
    promise.resolve(manager?.canUseFullScreenIntent() == true)
  }

  @ReactMethod
  fun openFullScreenIntentSettings(promise: Promise) {
    try {
      val intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          Intent(
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            Uri.parse("package:${ctx.packageName}")
          )
        } else {
          Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
        }
      // startActivity is called on the application context rather than an activity, which requires
      // a new task flag.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      ctx.startActivity(intent)
      promise.resolve(true)
    } catch (error: Throwable) {
      promise.reject("full_screen_settings_failed", error.message, error)
    }
  }

  @ReactMethod
  fun getLogs(promise: Promise) {
    promise.resolve(CallLogBuffer.dump())
  }

  @ReactMethod
  fun setVideo(promise: Promise) {
    CallForegroundService.instance?.setVideo()
    promise.resolve(true)
  }

  @ReactMethod
  fun cancelIncomingNotification(callId: String, promise: Promise) {
    try {
      // Logs only when a notification was actually removed; JS gets true either way unless
      // cancelling throws.
      if (CallNotifications.cancelIncoming(ctx, callId)) {
        CallLogBuffer.add("BRIDGE", "cancelIncomingNotification")
      }
      promise.resolve(true)
    } catch (error: Throwable) {
      promise.reject("bridadex_call_notification", error)
    }
  }

  @ReactMethod
  fun getSnapshot(promise: Promise) {
    val map = Arguments.createMap()
    map.putBoolean("active", CallState.active)
    map.putString("kind", CallState.kind)
    map.putString("title", CallState.title)
    map.putString("peer", CallState.peer)
    map.putString("callId", CallState.callId)
    // Millisecond timestamps are sent as doubles because the bridge map offers no long type.
    map.putDouble("startedAt", CallState.startedAt.toDouble())
    map.putDouble("connectedAt", CallState.connectedAt.toDouble())
    map.putBoolean("speaker", CallState.speaker)
    promise.resolve(map)
  }

  @ReactMethod
  fun minimize(promise: Promise) {
    // Without a foreground activity there is no task to move, so the result is false; otherwise
    // the move runs on the UI thread and its outcome is the result.
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.resolve(false)
      return
    }
    activity.runOnUiThread {
      val moved = activity.moveTaskToBack(true)
      CallLogBuffer.add("BRIDGE", "minimize moved=$moved")
      promise.resolve(moved)
    }
  }

  @ReactMethod
  fun end(promise: Promise) {
    CallLogBuffer.add("BRIDGE", "end")
    // The screen flag is cleared before the service is asked to finish; the promise resolves true
    // even if no service exists.
    setKeepScreenOn(false)
    CallForegroundService.instance?.finishCall()
    promise.resolve(true)
  }

  private fun setKeepScreenOn(on: Boolean) {
    // With no current activity the flag change is silently skipped.
    val activity = reactApplicationContext.currentActivity ?: return
    activity.runOnUiThread {
      if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      CallLogBuffer.add("BRIDGE", "keepScreenOn=$on")
    }
  }

  private fun hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED

  // No-op listener registration for the JS event emitter.
  @ReactMethod
  fun addListener(eventName: String) {}

  /**
   * An empty counterpart to addListener, so the JS event emitter can unsubscribe without errors.
   */
  @ReactMethod
  fun removeListeners(count: Int) {}

  companion object {
    const val NAME = "CallBridge"

    /**
     * Volatile so emitters called from other threads see the latest module set in init.
     */
    @Volatile
    var instance: CallBridgeModule? = null

    /** Notifies JS that the native side ended the call. */
    fun emitCallEnded() {
      // Returns silently when no module exists, so the event is lost if JS has not loaded the
      // module.
      val module = instance ?: return
      val payload = Arguments.createMap()
      payload.putBoolean("ended", true)
      module.reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("callEnded", payload)
    }

    fun emitIncomingCall(payload: IncomingCallPayload): Boolean {
      val module = instance ?: return false
      // Any failure while building or emitting is caught and logged by exception class name, and
      // false lets the caller know JS was not reached.
      return runCatching {
        val map = Arguments.createMap()
        map.putString("callId", payload.callId)
        map.putString("callType", payload.callType)
        map.putString("wallet", payload.callerWallet)
        map.putString("name", payload.displayName)
        map.putString("url", payload.url)
        map.putString("code", payload.code)
        map.putString("purpose", payload.purpose)
        map.putString("conferenceTitle", payload.conferenceTitle)
        map.putString("inviterPosition", payload.inviterPosition)
        map.putBoolean("waitingRoom", payload.waitingRoom)
        module.reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("incomingCall", map)
        true
      }.getOrElse { error ->
        CallLogBuffer.add("BRIDGE", "emitIncomingCall failed: ${error.javaClass.simpleName}")
        false
      }
    }

    fun emitIncomingCallCancelled(callId: String) {
      // A blank callId produces no event, since JS could not match it to a call.
      if (callId.isBlank()) return
      val module = instance ?: return
      val map = Arguments.createMap()
      map.putString("callId", callId)
      module.reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("incomingCallCancelled", map)
    }
  }
}
