package me.bridadex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallRecorderTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun startNeedsAnActivityAndOneConsentAtATime() {
    (app as ReactApplication).reactHost.start()
    val recorder = reactContext().getNativeModule(CallRecorderModule::class.java)!!
    assertEquals("not_foreground", RecordingPromise().also { recorder.start(it) }["reason"])

    val (controller, _) = launch()
    val first = RecordingPromise().also { recorder.start(it) }
    assertEquals("busy", RecordingPromise().also { recorder.start(it) }["reason"])
    val consent = shadowOf(controller.get()).nextStartedActivityForResult
    shadowOf(controller.get()).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
    assertEquals("permission_denied", first["reason"])
    assertEquals("not_recording", RecordingPromise().also { recorder.stop(it) }["reason"])
  }

  @Test
  fun acceptedConsentStartsTheRecordingService() {
    grant(Manifest.permission.RECORD_AUDIO)
    val (controller, ctx) = launch()
    val recorder = ctx.getNativeModule(CallRecorderModule::class.java)!!
    val start = RecordingPromise().also { recorder.start(it) }
    val consent = shadowOf(controller.get()).nextStartedActivityForResult

    shadowOf(controller.get()).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
    val started = shadowOf(app).nextStartedService
    assertEquals(ScreenRecorderContract.ACTION_START, started.action)
    val service = Robolectric.buildService(ScreenRecordService::class.java, started).create().startCommand(0, 1).get()

    // The consent that Robolectric returns carries no projection token, so no projection is given.
    assertEquals(false, start["ok"])
    assertEquals(ScreenRecorderContract.REASON_PROJECTION_FAILED, start["reason"])
    assertTrue(shadowOf(service).isForegroundStopped)
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertEquals(false, RecordingPromise().also { recorder.getStatus(it) }["recording"])
  }
}
