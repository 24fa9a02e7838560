package me.bridadex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class CallBridgeTest {
  private val app = RuntimeEnvironment.getApplication()
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

  private fun options(kind: String): WritableMap = Arguments.createMap().apply {
    putString("kind", kind)
    putString("title", "Alice")
    putString("peer", "alice")
    putString("callId", "c1")
  }

  private fun ongoingText(): String =
    notifications.getNotification(CallNotifications.ONGOING_NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString()

  @Test
  fun audioCallRunsInTheForegroundServiceUntilEnd() {
    grant(Manifest.permission.RECORD_AUDIO)
    val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    shadowOf(audio).setAvailableCommunicationDevices(
      listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() },
    )
    shadowOf(audio).setOutputDevices(audio.availableCommunicationDevices)
    val (_, ctx) = launch()
    val bridge = ctx.getNativeModule(CallBridgeModule::class.java)!!

    assertEquals(true, RecordingPromise().also { bridge.start(options("audio"), it) }.value)
    val service = Robolectric.buildService(CallForegroundService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1).get()
    val notification = notifications.getNotification(CallNotifications.ONGOING_NOTIFICATION_ID)
    assertEquals("Alice", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("alice · Connecting…", ongoingText())
    assertEquals(CallNotifications.ONGOING_NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
    val snapshot = RecordingPromise().also { bridge.getSnapshot(it) }
    assertEquals(true, snapshot["active"])
    assertEquals("c1", snapshot["callId"])

    bridge.markConnected(RecordingPromise())
    assertEquals("alice · 00:00", ongoingText())
    bridge.setSpeaker(true, RecordingPromise())
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)
    assertTrue(RecordingPromise().also { bridge.getLogs(it) }.value.toString().contains("setSpeaker(true)"))

    val end = notification.actions.single()
    assertEquals("End", end.title.toString())
    service.onStartCommand(shadowOf(end.actionIntent).savedIntent, 0, 2)
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertEquals(1, ctx.events("callEnded").size)
    assertEquals(false, RecordingPromise().also { bridge.getSnapshot(it) }["active"])
    assertNull(notifications.getNotification(CallNotifications.ONGOING_NOTIFICATION_ID))

    // The next call's timer waits for its own connection.
    bridge.start(options("audio"), RecordingPromise())
    Robolectric.buildService(CallForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    assertEquals("alice · Connecting…", ongoingText())
  }

  @Test
  fun startWithoutMicrophoneStartsNothingAndVideoWithoutCameraIsAudio() {
    val (_, ctx) = launch()
    val bridge = ctx.getNativeModule(CallBridgeModule::class.java)!!

    assertEquals(false, RecordingPromise().also { bridge.start(options("audio"), it) }.value)
    assertNull(shadowOf(app).nextStartedService)

    grant(Manifest.permission.RECORD_AUDIO)
    bridge.start(options("video"), RecordingPromise())
    assertEquals("audio", shadowOf(app).nextStartedService.getStringExtra(CallForegroundService.EXTRA_KIND))
  }

  @Test
  fun utilitiesCancelRingingAndMinimizeNeedsAnActivity() {
    grant(Manifest.permission.POST_NOTIFICATIONS)
    AppVisibility.foreground = false
    IncomingCallNotifier.show(app, IncomingCallPayload("r1", "audio", "Bob", "", "", ""))
    val (controller, ctx) = launch()
    val bridge = ctx.getNativeModule(CallBridgeModule::class.java)!!

    bridge.cancelIncomingNotification("r1", RecordingPromise())
    assertNull(notifications.getNotification("call-r1", 0))
    val fullScreen = app.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
    assertEquals(fullScreen, RecordingPromise().also { bridge.canUseFullScreenIntent(it) }.value)
    bridge.openFullScreenIntentSettings(RecordingPromise())
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.action)
    assertEquals("package:me.bridadex.app", settings.dataString)

    controller.pause().stop().destroy()
    assertEquals(false, RecordingPromise().also { bridge.minimize(it) }.value)
    assertFalse(AppVisibility.foreground)
  }
}
