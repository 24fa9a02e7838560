/*
 * Routes call audio between an external headset, the built-in speaker and the earpiece, and holds
 * voice-communication audio focus for the call. start sets the speaker default from the call kind,
 * requests focus, switches the mode to in-communication and registers a device callback on the
 * main looper. It then applies the route. Each device addition or removal and each setSpeaker call
 * re-runs applyRoute, then onRouteChanged. stop releases focus and the callback, restores normal
 * mode, clears routing and resets both route flags, which the speaker, hasExternal and isEarpiece
 * getters read.
 */
package me.bridadex.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

class CallAudioManager(
  private val context: Context,
  private val onRouteChanged: () -> Unit = {}
) {
  private val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  // The user's speaker choice. It starts true only for video calls and takes effect only when no
  // external output is found.
  private var speakerRoute = false
  // Recomputed by every applyRoute from the current output device list, never set directly by
  // callers.
  private var externalRoute = false
  private var video = false
  private var deviceCallback: AudioDeviceCallback? = null
  private var focusRequest: AudioFocusRequest? = null
  private var legacyFocus: AudioManager.OnAudioFocusChangeListener? = null
  val speaker: Boolean get() = speakerRoute
  val hasExternal: Boolean get() = externalRoute

  fun start(kind: String) {
    CallLogBuffer.add("AUDIO", "start kind=$kind")
    // Any kind other than exactly "video" counts as audio, so audio calls start on the earpiece
    // and video calls on the speaker.
    video = kind == "video"
    speakerRoute = video
    requestFocus()
    manager.mode = AudioManager.MODE_IN_COMMUNICATION
    // The null check stops repeated start calls from registering a second callback; stop nulls it
    // so a later start registers again.
    if (deviceCallback == null) {
      deviceCallback =
        object : AudioDeviceCallback() {
          override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            applyRoute()
            onRouteChanged()
          }
          override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            applyRoute()
            onRouteChanged()
          }
        }
      manager.registerAudioDeviceCallback(deviceCallback!!, Handler(Looper.getMainLooper()))
    }
    applyRoute()
  }

  fun setSpeaker(on: Boolean) {
    CallLogBuffer.add("AUDIO", "setSpeaker($on)")
    speakerRoute = on
    applyRoute()
    onRouteChanged()
  }

  // Example: speaker off with a wired headset attached gives false, because hasExternal is true.
  fun isEarpiece(): Boolean = !speaker && !hasExternal

  fun stop() {
    deviceCallback?.let { runCatching { manager.unregisterAudioDeviceCallback(it) } }
    deviceCallback = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest?.let { runCatching { manager.abandonAudioFocusRequest(it) } }
    } else {
      legacyFocus?.let { runCatching { manager.abandonAudioFocus(it) } }
    }
    focusRequest = null
    legacyFocus = null
    manager.mode = AudioManager.MODE_NORMAL
    // On S and later the chosen communication device is cleared; earlier releases route through
    // the speakerphone flag, so that flag is turned off instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) runCatching { manager.clearCommunicationDevice() }
    else runCatching { manager.isSpeakerphoneOn = false }
    speakerRoute = false
    externalRoute = false
  }

  private fun requestFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val attrs =
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      focusRequest =
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(attrs)
          .setAcceptsDelayedFocusGain(false)
          .setOnAudioFocusChangeListener {}
          .build()
      // The request object is kept because stop must pass the same object to
      // abandonAudioFocusRequest; the empty listener means focus changes are ignored.
      manager.requestAudioFocus(focusRequest!!)
    } else {
      legacyFocus = AudioManager.OnAudioFocusChangeListener {}
      manager.requestAudioFocus(legacyFocus, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
    }
  }

  // Picks the first output of a headset-like type (Bluetooth SCO, BLE headset, wired headset or
  // headphones, USB headset). That device always wins over the speaker choice; for example,
  // speaker on with a wired headset attached still targets the headset.
  private fun applyRoute() {
    val devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    val external =
      devices.firstOrNull { device ->
        device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
          device.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
          device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
          device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
          device.type == AudioDeviceInfo.TYPE_USB_HEADSET
      }
    externalRoute = external != null
    val routeType = external?.type
    val routeDevices = devices.joinToString(",") { it.type.toString() }
    CallLogBuffer.add("AUDIO", "route speaker=$speaker external=$routeType devices=$routeDevices")
    // Without an external device, fall back to the built-in speaker or earpiece.
    val target =
      external
        ?: devices.firstOrNull {
          // If the wanted built-in device is not listed, target stays null and on S and later no
          // device is set at all.
          it.type == if (speaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (target != null) {
        // An exception counts as false, and a failed selection is only logged, not retried.
        val applied = runCatching { manager.setCommunicationDevice(target) }.getOrDefault(false)
        CallLogBuffer.add("AUDIO", "setCommunicationDevice type=${target.type} ok=$applied")
      }
    } else {
      // Example: speaker chosen but a Bluetooth headset present gives false here, leaving the
      // system's default route.
      runCatching { manager.isSpeakerphoneOn = external == null && speaker }
    }
  }
}
