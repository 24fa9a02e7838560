/*
 * Tests the node bridge module, which starts and stops a foreground service and reports whether it
 * is running. Robolectric only records started services, so each test builds the service itself
 * from the next started intent and drives its start command. The service's notification carries a
 * single stop action; when that action's intent is handed back to the service, the service stops
 * itself. Start is refused when camera and microphone permissions are missing, and then no service
 * is started.
 */
package me.bridadex.app

import android.Manifest
import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NodeBridgeTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun startRunsTheForegroundServiceUntilItsStopAction() {
    grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    val (_, ctx) = launch()
    val node = ctx.getNativeModule(NodeBridgeModule::class.java)!!

    assertEquals(true, RecordingPromise().also { node.start(it) }.value)
    val service = Robolectric.buildService(NodeForegroundService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1).get()
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Bridadex node", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(true, RecordingPromise().also { node.isRunning(it) }.value)

    val stop = shadowOf(notification.actions.single().actionIntent).savedIntent
    service.onStartCommand(stop, 0, 2)
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertEquals(false, RecordingPromise().also { node.isRunning(it) }.value)

    // A second run checks stopping from the module side: stop issues stopService for the service
    // class instead of sending the notification's action.
    node.start(RecordingPromise())
    Robolectric.buildService(NodeForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    node.stop(RecordingPromise())
    assertEquals(NodeForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertEquals(false, RecordingPromise().also { node.isRunning(it) }.value)
  }

  @Test
  fun startWithoutMediaPermissionsRejects() {
    val (_, ctx) = launch()
    val start = RecordingPromise().also { ctx.getNativeModule(NodeBridgeModule::class.java)!!.start(it) }

    assertEquals("no-media-permission", start.code)
    assertEquals(null, shadowOf(app).nextStartedService)
  }
}
