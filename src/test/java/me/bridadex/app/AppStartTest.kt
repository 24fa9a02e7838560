package me.bridadex.app

import android.app.NotificationManager
import android.view.WindowManager
import com.oney.WebRTCModule.WebRTCModule
import com.oney.WebRTCModule.WebRTCModuleOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startSetsUpChannelsModulesAndSecureWindow() {
    val app = RuntimeEnvironment.getApplication()
    val manager = app.getSystemService(NotificationManager::class.java)
    assertEquals("Incoming calls", manager.getNotificationChannel("bridadex_calls").name)
    assertEquals("Ongoing call", manager.getNotificationChannel("bridadex_call_ongoing").name)
    assertEquals("Messages", manager.getNotificationChannel("bridadex_messenger").name)
    assertTrue(WebRTCModuleOptions.getInstance().enableMediaProjectionService)

    val (controller, reactContext) = launch()
    val activity = controller.get()
    assertEquals(
      setOf(
        "NodeBridge", "CallBridge", "MessageNotifier", "BridadexFrameCryptor", "AppUpdater",
        "BridadexLocale", "BridadexSpeech", "SecureScreen", "CallRecorder", "WebRTCModule",
      ),
      reactContext.nativeModules.map { it.name }.toSet(),
    )
    assertNotNull(reactContext.getNativeModule(WebRTCModule::class.java))
    assertSame(reactContext.getNativeModule(CallBridgeModule::class.java), CallBridgeModule.instance)
    assertSame(reactContext.getNativeModule(CallRecorderModule::class.java), CallRecorderModule.instance)
    assertSame(activity, reactContext.currentActivity)
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    assertTrue(AppVisibility.foreground)

    SecureScreenModule.emitScreenshot()
    assertEquals("screenshot", reactContext.emittedEvents.last().key)

    controller.pause()
    assertFalse(AppVisibility.foreground)
    controller.stop().destroy()
    assertEquals(null, reactContext.currentActivity)
  }
}
