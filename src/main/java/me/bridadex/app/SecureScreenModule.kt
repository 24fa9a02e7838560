/*
 * A React Native module named SecureScreen lets JS turn FLAG_SECURE on or off for the current
 * activity and read it back, always answering with an `enabled` and `asRequested` map. Window work
 * runs on the activity's UI thread, and the promise settles there. With no activity or window,
 * both methods resolve with false and false instead of rejecting. The constructor stores itself in
 * a volatile companion field, and invalidate clears that field, so the static emitScreenshot can
 * reach a live React context from outside the bridge.
 */
package me.bridadex.app

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Toggles FLAG_SECURE on the current activity to block screenshots and
 * screen capture. Screenshot and recording detection are reported as
 * unavailable through the module constants.
 */
class SecureScreenModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  override fun getName(): String = NAME

  /**
   * Each new module replaces whatever instance was stored before.
   */
  init {
    instance = this
  }

  override fun invalidate() {
    // The identity check stops an older module that is torn down late from clearing a newer
    // module's reference.
    if (instance === this) instance = null
    super.invalidate()
  }

  override fun getConstants(): MutableMap<String, Any> = mutableMapOf(
    "canBlockScreenshots" to true,
    "canDetectScreenshots" to false,
    "canDetectRecording" to false,
  )

  /** Toggle FLAG_SECURE; resolves with the resulting state. */
  @ReactMethod
  fun setEnabled(options: ReadableMap, promise: Promise) {
    // A missing key defaults to true, so an empty map turns protection on.
    val want = if (options.hasKey("enabled")) options.getBoolean("enabled") else true
    val a: Activity? = ctx.currentActivity
    if (a == null || a.window == null) {
      promise.resolve(stateMap(enabled = false, asRequested = false))
      return
    }
    a.runOnUiThread {
      try {
        if (want) a.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else a.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          // From API 33, recents thumbnails are turned off while the window is secure and back on
          // when it is cleared.
          a.setRecentsScreenshotEnabled(!want)
        }
        // The flag is read back from the window instead of assumed, so asRequested is false if the
        // window did not take the change.
        val actual = (a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
        promise.resolve(stateMap(enabled = actual, asRequested = actual == want))
      } catch (e: Throwable) {
        // The exception is thrown on the UI thread, so without this catch the promise would never
        // settle.
        promise.reject("secure_screen_failed", e)
      }
    }
  }

  @ReactMethod
  fun isEnabled(promise: Promise) {
    val a: Activity? = ctx.currentActivity
    if (a == null || a.window == null) {
      promise.resolve(stateMap(enabled = false, asRequested = false))
      return
    }
    a.runOnUiThread {
      // There is no request to compare against, so asRequested is fixed at true. Unlike
      // setEnabled, this read has no catch.
      val on = (a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
      promise.resolve(stateMap(enabled = on, asRequested = true))
    }
  }

  // RN event-emitter plumbing; nothing to do here.
  @ReactMethod fun addListener(eventName: String) = Unit
  @ReactMethod fun removeListeners(count: Int) = Unit

  private fun stateMap(enabled: Boolean, asRequested: Boolean): WritableMap {
    val m = Arguments.createMap()
    m.putBoolean("enabled", enabled)
    m.putBoolean("asRequested", asRequested)
    return m
  }

  companion object {
    const val NAME = "SecureScreen"

    @Volatile private var instance: SecureScreenModule? = null

    /**
     * Emits a `screenshot` event to JS through the live module instance,
     * if there is one.
     */
    fun emitScreenshot() {
      // With no registered module, the event is dropped silently.
      val m = instance ?: return
      val p = Arguments.createMap()
      p.putDouble("timestamp", System.currentTimeMillis().toDouble())
      // This is a fixed false, because nothing here detects recording.
      p.putBoolean("screenBeingRecorded", false)
      try {
        m.reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("screenshot", p)
      } catch (e: Throwable) { /* no live React context — nothing to notify */ }
    }
  }
}
