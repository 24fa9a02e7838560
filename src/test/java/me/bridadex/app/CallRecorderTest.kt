package me.bridadex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Environment
import android.os.IInterface
import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.lang.reflect.Proxy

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

  /** Starts a recording as JS and the system do: start(), the accepted consent, the service. */
  private fun record(recorder: CallRecorderModule, controller: ActivityController<MainActivity>): Pair<RecordingPromise, ScreenRecordService> {
    val start = RecordingPromise().also { recorder.start(it) }
    val consent = shadowOf(controller.get()).nextStartedActivityForResult
    shadowOf(controller.get()).receiveResult(consent.intent, Activity.RESULT_OK, projectionConsent())
    val started = shadowOf(app).nextStartedService
    assertEquals(ScreenRecorderContract.ACTION_START, started.action)
    return start to Robolectric.buildService(ScreenRecordService::class.java, started).create().startCommand(0, 1).get()
  }

  @Test
  fun acceptedConsentStartsTheRecordingService() {
    grant(Manifest.permission.RECORD_AUDIO)
    val (controller, ctx) = launch()
    val recorder = ctx.getNativeModule(CallRecorderModule::class.java)!!
    val (start, service) = record(recorder, controller)

    assertEquals(true, start["ok"])
    assertEquals("microphone", start["audioSource"])
    val file = File(start["file"] as String)
    assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), file.parentFile)
    val status = RecordingPromise().also { recorder.getStatus(it) }
    assertEquals(true, status["recording"])
    File(status["file"] as String).writeBytes(ByteArray(2048))

    val stop = RecordingPromise().also { recorder.stop(it) }
    assertEquals("stopped", stop["event"])
    assertEquals("user", stop["reason"])
    assertEquals(file.absolutePath, stop["file"])
    assertEquals(2048.0, stop["size"])
    assertTrue(shadowOf(service).isStoppedBySelf)
    val events = ctx.events(ScreenRecorderContract.EVENT_NAME).map { (it as Map<*, *>)["event"] }
    assertEquals(listOf("started", "stopped"), events.filter { it != "status" })
  }

  @Test
  fun emptyRecordingFailsThePendingStop() {
    val (controller, ctx) = launch()
    val recorder = ctx.getNativeModule(CallRecorderModule::class.java)!!
    assertEquals(true, record(recorder, controller).first["ok"])

    val stop = RecordingPromise().also { recorder.stop(it) }
    assertEquals(false, stop["ok"])
    assertEquals(ScreenRecorderContract.REASON_EMPTY, stop["reason"])
    val error = ctx.events(ScreenRecorderContract.EVENT_NAME).last() as Map<*, *>
    assertEquals(ScreenRecorderContract.REASON_EMPTY, error["reason"])
  }

  /** The consent result as the system gives it: a binder for the granted projection. */
  private fun projectionConsent(): Intent {
    val type = Class.forName("android.media.projection.IMediaProjection")
    val projection = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
      when (method.returnType) {
        Boolean::class.javaPrimitiveType -> true
        Int::class.javaPrimitiveType -> 0
        else -> null
      }
    } as IInterface
    val binder = object : Binder() {
      override fun queryLocalInterface(descriptor: String): IInterface = projection
    }
    return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder) })
  }
}
