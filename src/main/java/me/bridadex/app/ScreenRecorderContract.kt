/*
 * Holds the shared names, intent actions and extras, notification and request numbers, and failure
 * reason strings for screen recording, plus pure helpers built on them. The helpers map a
 * microphone flag to an audio source label, build UTC-stamped file names, format durations and
 * byte sizes for display, and pick foreground-service type bitmasks for a given SDK level. Nothing
 * here keeps state between calls, so the helpers can be called in any order.
 */
package me.bridadex.app

import android.content.pm.ServiceInfo
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object ScreenRecorderContract {
  const val MODULE_NAME = "CallRecorder"
  const val EVENT_NAME = "bridadexCallRecording"
  const val CHANNEL_ID = "bridadex_screen_recording"
  const val NOTIFICATION_ID = 4713
  const val REQUEST_CODE = 6217
  const val EXTRA_RESULT_CODE = "resultCode"
  const val EXTRA_RESULT_DATA = "resultData"
  const val ACTION_START = "me.bridadex.app.recording.START"
  const val ACTION_STOP = "me.bridadex.app.recording.STOP"
  const val VIDEO_SCREEN = "screen"
  const val AUDIO_MICROPHONE = "microphone"
  const val AUDIO_NONE = "none"
  const val REMOTE_AUDIO_REASON = "own_app_webrtc_playback"

  const val REASON_NOT_SUPPORTED = "not_supported"
  const val REASON_PERMISSION_DENIED = "permission_denied"
  const val REASON_ALREADY_RECORDING = "already_recording"
  const val REASON_NOT_RECORDING = "not_recording"
  const val REASON_START_FAILED = "start_failed"
  const val REASON_PROJECTION_FAILED = "projection_failed"
  const val REASON_RECORDER_FAILED = "recorder_failed"
  const val REASON_TIMEOUT = "start_timeout"
  const val REASON_BUSY = "busy"
  const val REASON_FAILED = "failed"
  const val REASON_EMPTY = "empty_recording"
  const val REASON_FOREGROUND_FAILED = "foreground_service_failed"
  const val REASON_NOT_FOREGROUND = "not_foreground"

  fun audioSource(hasMicrophone: Boolean): String {
    return if (hasMicrophone) AUDIO_MICROPHONE else AUDIO_NONE
  }

  /**
   * Returns a constant false; no branch here reports remote audio as included.
   */
  fun remoteAudioIncluded(): Boolean = false

  fun fileName(nowMs: Long): String {
    // A new formatter is built on each call because SimpleDateFormat is not thread-safe. UTC and
    // Locale.US keep names ASCII and zone-independent; nowMs = 0 gives
    // "bridadex-recording-19700101-000000.mp4".
    val formatter = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return "bridadex-recording-${formatter.format(Date(nowMs))}.mp4"
  }

  /**
   * A negative duration becomes zero, and the hours field appears only when it is nonzero:
   * 3,725,000 ms is 3725 s and gives "1:02:05", while 65,000 ms gives "1:05" with unpadded
   * minutes.
   */
  fun durationText(durationMs: Long): String {
    val totalSeconds = durationMs.coerceAtLeast(0L) / 1000L
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
      String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
      String.format(Locale.US, "%d:%02d", minutes, seconds)
    }
  }

  /**
   * Uses 1024-based steps with one decimal: 512 gives "512 B", 1536 gives "1.5 KB" and 1,048,576
   * gives "1.0 MB". There is no larger unit, so gigabyte-sized files still print in MB.
   */
  fun sizeText(bytes: Long): String {
    val value = bytes.coerceAtLeast(0L).toDouble()
    return when {
      value < 1024.0 -> "${value.toLong()} B"
      value < 1024.0 * 1024.0 -> String.format(Locale.US, "%.1f KB", value / 1024.0)
      else -> String.format(Locale.US, "%.1f MB", value / (1024.0 * 1024.0))
    }
  }

  /**
   * On API 34 and above this returns the short-service type; below that it returns 0, meaning no
   * type flag.
   */
  fun cleanupType(sdk: Int): Int =
    if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE else 0

  /**
   * Below Q no type is passed, and the microphone type is added only from R on. For example, sdk
   * 30 with microphone gives projection or microphone, while sdk 29 with microphone gives
   * projection alone.
   */
  fun foregroundType(sdk: Int, microphone: Boolean): Int =
    when {
      sdk < Build.VERSION_CODES.Q -> 0
      sdk >= Build.VERSION_CODES.R && microphone ->
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION or
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
      else -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
    }
}
