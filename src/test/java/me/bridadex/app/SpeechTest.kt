/*
 * Tests the speech module against Robolectric's fake SpeechRecognizer. Each test registers a
 * recognition service so the platform reports recognition as available, then takes the module from
 * a freshly launched context. Every call idles the main looper afterwards, because callbacks and
 * events are handled there. A start succeeds only once the recognizer signals readiness. The
 * session then stays open through partial results, final results and speech timeouts, reports
 * other errors as events, and ends on stop.
 */
package me.bridadex.app

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import com.facebook.react.bridge.Arguments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
  private lateinit var speech: BridadexSpeechModule

  @Before
  fun recognitionServiceInstalled() {
    val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val service = ComponentName("com.example.speech", "com.example.speech.RecognizerService")
    // Any installed service that answers the RecognitionService interface is enough for
    // SpeechRecognizer to report recognition as available.
    packages.addServiceIfNotPresent(service)
    packages.addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    speech = launch().second.getNativeModule(BridadexSpeechModule::class.java)!!
  }

  private fun call(method: (RecordingPromise) -> Unit): RecordingPromise =
    RecordingPromise().also { method(it); idleMain() }

  private fun results(text: String) = Bundle().apply {
    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
  }

  @Test
  fun sessionReportsPartialAndFinalResultsUntilStopped() {
    grant(Manifest.permission.RECORD_AUDIO)
    assertEquals("available", call { speech.getStatus(it) }["reason"])
    // The start result is read only after readiness is triggered and the looper idles, and at that
    // point it holds ok true.
    val start = call { speech.start(Arguments.createMap(), it) }
    val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    recognizer.triggerOnReadyForSpeech(Bundle())
    idleMain()
    assertEquals(true, start["ok"])
    assertEquals("busy", call { speech.start(Arguments.createMap(), it) }["reason"])

    recognizer.triggerOnPartialResults(results("hel"))
    recognizer.triggerOnResults(results("hello"))
    // Silence is no error: the session goes on, as it does after a final result.
    recognizer.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
    // Idling 500 ms of looper time runs any delayed work after the timeout; a recognizer still not
    // destroyed shows the session was kept.
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    assertFalse(recognizer.isDestroyed)
    recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK)
    idleMain()

    val ctx = reactContext()
    assertEquals("hel", (ctx.events("bridadexSpeechPartial").single() as Map<*, *>)["text"])
    assertEquals("hello", (ctx.events("bridadexSpeechFinal").single() as Map<*, *>)["text"])
    assertEquals("network", (ctx.events("bridadexSpeechError").single() as Map<*, *>)["code"])
    assertEquals(true, call { speech.stop(it) }.value)
    assertEquals(false, (ctx.events("bridadexSpeechState").last() as Map<*, *>)["listening"])
  }

  @Test
  fun startFailsWithoutPermissionOrWhenNeverReady() {
    assertEquals("permission_denied", call { speech.start(Arguments.createMap(), it) }["reason"])

    grant(Manifest.permission.RECORD_AUDIO)
    val start = call { speech.start(Arguments.createMap(), it) }
    // With permission granted but no readiness ever signalled, three seconds of looper time make
    // the pending start resolve with reason timeout.
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
    assertEquals("timeout", start["reason"])
  }
}
