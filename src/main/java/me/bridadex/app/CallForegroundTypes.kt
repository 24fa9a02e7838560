/*
 * Chooses the foreground-service type bitmask for a call from the SDK level, the call kind and the
 * granted permissions, and separately a type for a short cleanup start.
 */
package me.bridadex.app

import android.content.pm.ServiceInfo
import android.os.Build

object CallForegroundTypes {
  const val UNAVAILABLE = -1

  /**
   * Example: on API 30, video with the camera gives microphone|camera. Below Q it gives 0, and
   * without the microphone it gives UNAVAILABLE.
   */
  fun forCall(sdk: Int, kind: String, microphone: Boolean, camera: Boolean): Int {
    if (!microphone) return UNAVAILABLE
    if (sdk < Build.VERSION_CODES.Q) return 0
    if (sdk >= Build.VERSION_CODES.R && kind == "video" && camera) {
      return ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
        ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
    }
    return ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
  }

  fun forCleanup(sdk: Int): Int = if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
    ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
  } else {
    0
  }
}
