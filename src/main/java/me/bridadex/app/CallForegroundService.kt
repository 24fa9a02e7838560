/*
 * Runs a call as a foreground service that is driven by intents and by direct calls through the
 * static instance. The companion start checks the microphone permission and sends ACTION_START.
 * Then onCreate enters the foreground with an audio type, takes a partial wake lock, builds the
 * audio and proximity helpers and starts a one-second notification tick. After that,
 * onStartCommand copies the call details into CallState and promotes the service again with the
 * type for the real kind. The finished flag is set on every teardown path, so the end runs once
 * and later intents are ignored.
 */
package me.bridadex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Holds the foreground state, audio routing, wake lock and proximity sensor
 * of an ongoing call.
 */
class CallForegroundService : Service() {
  /**
   * Main-looper handler that posts the heartbeat tick and also cancels it.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Assigned only after onCreate gets into the foreground, so cleanup checks isInitialized before
   * using either helper.
   */
  private lateinit var audio: CallAudioManager
  private lateinit var proximity: CallProximity
  private var wakeLock: PowerManager.WakeLock? = null
  private var kind = "audio"
  private var title = ""
  private var peer = ""
  private var callId = ""
  /**
   * Set once the call is torn down. It lets finishCall run only once and makes onStartCommand drop
   * any later intents.
   */
  private var finished = false

  override fun onCreate() {
    super.onCreate()
    // Published before any check, so instance is set even during a failed create. onDestroy clears
    // it only if it still points at this object.
    instance = this
    createChannel()
    if (!hasMicrophonePermission()) {
      CallLogBuffer.add(TAG, "onCreate refused: RECORD_AUDIO missing")
      // A service started with startForegroundService must still enter the foreground, so without
      // the microphone it does so with the cleanup type and then finishes at once.
      if (startForegroundSafely(CallForegroundTypes.forCleanup(Build.VERSION.SDK_INT))) {
        finishCall()
      }
      return
    }
    // The kind is not known before START arrives, so the service starts as audio with the camera
    // treated as denied. startWithType raises the type later. On failure, finished is already set.
    if (!startForegroundSafely(CallForegroundTypes.forCall(Build.VERSION.SDK_INT, "audio", true, false))) {
      return
    }
    val power = getSystemService(Context.POWER_SERVICE) as PowerManager
    wakeLock =
      power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bridadex:call").apply {
        // Not reference-counted, so the single release in cleanup frees it whatever the acquire
        // count.
        setReferenceCounted(false)
        acquire()
      }
    audio = CallAudioManager(this, ::updateProximity)
    proximity = CallProximity(this)
    // Set only after every resource exists. The tick and finishIfMatches both read it.
    CallState.active = true
    CallLogBuffer.add(TAG, "onCreate active")
    handler.postDelayed(tick, HEARTBEAT_MS)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Every failure path in onCreate sets finished, so this return also keeps later actions from
    // reaching audio and proximity, which stay uninitialized after an early return.
    if (finished) return START_NOT_STICKY
    when (intent?.action) {
      ACTION_START -> {
        if (!hasMicrophonePermission()) {
          CallLogBuffer.add(TAG, "START refused: RECORD_AUDIO missing")
          finishCall()
          return START_NOT_STICKY
        }
        kind = intent.getStringExtra(EXTRA_KIND) ?: "audio"
        title = intent.getStringExtra(EXTRA_TITLE) ?: AppLocale.string(this, R.string.notification_call_default_title)
        peer = intent.getStringExtra(EXTRA_PEER) ?: ""
        // A missing call id stays empty, and matchesActiveCall rejects blank ids, so
        // finishIfMatches can then never end this call.
        callId = intent.getStringExtra(EXTRA_CALL_ID) ?: ""
        CallState.kind = kind
        CallState.title = title
        CallState.peer = peer
        CallState.callId = callId
        CallState.startedAt = System.currentTimeMillis()
        // Reset so the notification shows the connecting text until markConnected records a time.
        CallState.connectedAt = 0L
        // A video call starts on speaker; an audio call starts off speaker.
        CallState.speaker = kind == "video"
        CallLogBuffer.add(TAG, "START kind=$kind")
        // When this fails, the call has already been finished inside startWithType or
        // startForegroundSafely.
        if (!startWithType()) return START_NOT_STICKY
        audio.start(kind)
        updateProximity()
        updateNotification()
      }
      ACTION_MARK_CONNECTED -> markConnected()
      ACTION_SPEAKER -> setSpeaker(intent.getBooleanExtra(EXTRA_ON, false))
      ACTION_END -> {
        finishCall()
        return START_NOT_STICKY
      }
    }
    // Every path returns START_NOT_STICKY, so the system does not recreate the service after
    // killing it.
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    // This runs again after finishCall. Because it checks initialization and clears the wake lock,
    // a second run only repeats the stop calls on audio and proximity.
    cleanup()
    if (instance === this) instance = null
    super.onDestroy()
  }

  fun setVideo() {
    if (!hasMicrophonePermission()) {
      CallLogBuffer.add(TAG, "setVideo refused: RECORD_AUDIO missing")
      finishCall()
      return
    }
    // Only camera permission upgrades the call to video; the microphone must
    // already be granted.
    kind = if (canUseCamera()) "video" else "audio"
    CallState.kind = kind
    if (!startWithType()) return
    // Proximity applies to audio calls only, so it is evaluated again for the new kind.
    updateProximity()
    updateNotification()
    CallLogBuffer.add(TAG, "setVideo kind=$kind")
  }

  fun markConnected() {
    CallLogBuffer.add(TAG, "markConnected")
    // Only the first connection time is kept, so a repeated markConnected does not reset the
    // timer.
    if (CallState.connectedAt == 0L) CallState.connectedAt = System.currentTimeMillis()
    updateNotification()
  }

  fun setSpeaker(on: Boolean) {
    CallLogBuffer.add(TAG, "setSpeaker($on)")
    CallState.speaker = on
    audio.setSpeaker(on)
    updateProximity()
    updateNotification()
  }

  fun finishIfMatches(callId: String): Boolean = synchronized(this) {
    if (CallEndSignal.matchesActiveCall(CallState.active, CallState.callId, callId)) {
      finishCall()
      true
    } else {
      CallLogBuffer.add(TAG, "finishIgnored active=${CallState.active}")
      false
    }
  }

  @Synchronized
  fun finishCall() {
    CallLogBuffer.add(TAG, "finishCall active=${CallState.active}")
    // Logged before the guard, so duplicate finish calls still leave a trace.
    if (finished) return
    finished = true
    // Cleared first so a pending tick stops rescheduling itself.
    CallState.active = false
    handler.removeCallbacks(tick)
    cleanup()
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    CallNotifications.cancelOngoing(this)
    CallBridgeModule.emitCallEnded()
    // stopSelf leads to onDestroy, which runs cleanup once more.
    stopSelf()
  }

  private fun cleanup() {
    if (::audio.isInitialized) audio.stop()
    if (::proximity.isInitialized) proximity.stop()
    // Released only while held, and the field is nulled so a later cleanup skips it.
    wakeLock?.takeIf { it.isHeld }?.release()
    wakeLock = null
    handler.removeCallbacks(tick)
    CallState.active = false
  }

  private fun updateProximity() {
    // Proximity sensing only applies to audio calls on the earpiece.
    val wantEarpiece = kind == "audio" && audio.isEarpiece()
    proximity.setEnabled(wantEarpiece)
  }

  private val tick =
    object : Runnable {
      override fun run() {
        // Once the call is inactive the tick returns without posting itself again, which ends the
        // loop.
        if (!CallState.active) return
        // Keeps the duration text current.
        updateNotification()
        handler.postDelayed(this, HEARTBEAT_MS)
      }
    }

  private fun hasMicrophonePermission(): Boolean =
    ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED

  private fun canUseCamera(): Boolean =
    ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) ==
      PackageManager.PERMISSION_GRANTED

  private fun startWithType(): Boolean {
    val type =
      CallForegroundTypes.forCall(
        Build.VERSION.SDK_INT,
        kind,
        hasMicrophonePermission(),
        canUseCamera(),
      )
    // UNAVAILABLE only comes back when the microphone is missing.
    if (type == CallForegroundTypes.UNAVAILABLE) {
      CallLogBuffer.add(TAG, "startForeground refused: RECORD_AUDIO missing")
      finishCall()
      return false
    }
    return startForegroundSafely(type)
  }

  /**
   * The retry passes fallbackAllowed = false, so at most one fallback attempt is made.
   */
  private fun startForegroundSafely(type: Int, fallbackAllowed: Boolean = true): Boolean {
    return try {
      CallLogBuffer.add(TAG, "startForeground type=$type kind=$kind")
      ServiceCompat.startForeground(this, CallNotifications.ONGOING_NOTIFICATION_ID, buildNotification(), type)
      true
    } catch (
      @Suppress("TooGenericExceptionCaught") error: RuntimeException,
    ) {
      CallLogBuffer.add(TAG, "startForeground rejected type=$type ${error.javaClass.simpleName}")
      val cleanupType = CallForegroundTypes.forCleanup(Build.VERSION.SDK_INT)
      // Retry once with the cleanup type, then end the call.
      if (fallbackAllowed && type != cleanupType) {
        CallLogBuffer.add(TAG, "startForeground fallback type=$cleanupType")
        if (startForegroundSafely(cleanupType, fallbackAllowed = false)) finishCall()
        return false
      }
      // The retry has also failed, or the type was already the cleanup type. The call is ended
      // directly without cleanup, which onDestroy runs after stopSelf. stopForeground sits inside
      // runCatching because the service may never have entered the foreground.
      CallState.active = false
      finished = true
      runCatching { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) }
      CallNotifications.cancelOngoing(this)
      CallBridgeModule.emitCallEnded()
      stopSelf()
      false
    }
  }

  private fun updateNotification() {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.notify(CallNotifications.ONGOING_NOTIFICATION_ID, buildNotification())
  }

  private fun buildNotification(): Notification {
    val open = CallNotifications.openAppPendingIntent(this)
    // Every build uses the same request code and intent, so FLAG_UPDATE_CURRENT keeps a single
    // PendingIntent. Tapping it sends ACTION_END to onStartCommand.
    val end =
      PendingIntent.getService(
        this,
        11,
        Intent(this, CallForegroundService::class.java).setAction(ACTION_END),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    val timer = durationText()
    // Example: with a peer the text reads "peer · 01:05", and with a blank peer it is just
    // "01:05".
    val peerText = if (peer.isBlank()) timer else "$peer · $timer"
    val localized = AppLocale.localized(this)
    return NotificationCompat.Builder(this, CallNotifications.ONGOING_CHANNEL_ID)
      .setContentTitle(title.ifBlank { localized.getString(R.string.notification_call_default_title) })
      .setContentText(peerText)
      .setSmallIcon(android.R.drawable.ic_menu_call)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(open)
      .addAction(
        android.R.drawable.ic_menu_close_clear_cancel,
        localized.getString(R.string.notification_call_end),
        end,
      )
      .build()
  }

  private fun durationText(): String {
    if (CallState.connectedAt == 0L) return AppLocale.string(this, R.string.notification_call_connecting)
    // Clamped at zero so a clock moved backwards shows 00:00 instead of a negative time.
    val seconds = ((System.currentTimeMillis() - CallState.connectedAt) / 1000).coerceAtLeast(0)
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    val remaining = seconds % 60
    // Example: 3725 s becomes 1:02:05, while 65 s becomes 01:05 with no hours field.
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, remaining) else "%02d:%02d".format(minutes, remaining)
  }

  private fun createChannel() {
    // Notification channels exist only from Android O.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java)
    val channel =
      NotificationChannel(
        CallNotifications.ONGOING_CHANNEL_ID,
        AppLocale.string(this, R.string.notification_channel_ongoing),
        NotificationManager.IMPORTANCE_LOW,
      ).apply {
        description = AppLocale.string(this@CallForegroundService, R.string.notification_channel_ongoing_description)
        setShowBadge(false)
      }
    manager.createNotificationChannel(channel)
  }

  companion object {
    const val ACTION_START = "me.bridadex.app.call.START"
    const val ACTION_MARK_CONNECTED = "me.bridadex.app.call.CONNECTED"
    const val ACTION_SPEAKER = "me.bridadex.app.call.SPEAKER"
    const val ACTION_END = "me.bridadex.app.call.END"

    const val EXTRA_KIND = "kind"
    const val EXTRA_TITLE = "title"
    const val EXTRA_PEER = "peer"
    const val EXTRA_CALL_ID = "callId"
    const val EXTRA_ON = "on"

    private const val HEARTBEAT_MS = 1_000L
    const val TAG = "CALL-FGS"

    /**
     * Volatile because other threads read it to reach the running service.
     */
    @Volatile var instance: CallForegroundService? = null

    fun start(
      context: Context,
      kind: String,
      title: String,
      peer: String,
      callId: String = "",
    ): Boolean {
      // Checked before any intent is sent, so no service start is tried without the microphone.
      // State is cleared and false is returned.
      if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
      ) {
        CallLogBuffer.add(TAG, "start refused: RECORD_AUDIO missing")
        CallState.active = false
        CallNotifications.cancelOngoing(context)
        return false
      }
      val intent =
        Intent(context, CallForegroundService::class.java)
          .setAction(ACTION_START)
          .putExtra(EXTRA_KIND, kind)
          .putExtra(EXTRA_TITLE, title)
          .putExtra(EXTRA_PEER, peer)
          .putExtra(EXTRA_CALL_ID, callId)
      return try {
        // On newer Android this can throw, for example when a foreground start from the background
        // is not allowed.
        ContextCompat.startForegroundService(context, intent)
        true
      } catch (
        @Suppress("TooGenericExceptionCaught") error: RuntimeException,
      ) {
        // A rejected start is logged and reported as a failure instead of crashing.
        CallLogBuffer.add(TAG, "start failed ${error.javaClass.simpleName}")
        CallState.active = false
        CallNotifications.cancelOngoing(context)
        false
      }
    }

  }
}
