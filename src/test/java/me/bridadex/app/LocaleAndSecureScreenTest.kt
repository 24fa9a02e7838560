/*
 * Covers two modules reached through the launched React context. The first is the locale bridge,
 * whose chosen language sets the text of message notifications. The second is the secure screen
 * module, which sets or clears FLAG_SECURE on the activity window. The locale test shows that a
 * region tag is cut to its language and that an unsupported language is refused without changing
 * the choice. The secure screen test turns the flag off, then destroys the activity, after which
 * requests report nothing applied.
 */
package me.bridadex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.view.WindowManager
import com.facebook.react.bridge.Arguments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocaleAndSecureScreenTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun chosenLanguageDrivesNotificationTexts() {
    grant(Manifest.permission.POST_NOTIFICATIONS)
    val (_, ctx) = launch()
    val locale = ctx.getNativeModule(LocaleBridgeModule::class.java)!!

    // ru-RU is accepted and stored as plain ru, which the next line reads back.
    assertEquals(true, RecordingPromise().also { locale.setLocale("ru-RU", it) }.value)
    assertEquals("ru", RecordingPromise().also { locale.getLocale(it) }.value)
    val message = Arguments.createMap().apply {
      putString("messageId", "ru1")
      putString("tag", "chat-ru")
    }
    ctx.getNativeModule(MessageNotifierModule::class.java)!!.show(message, RecordingPromise())
    val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification("chat-ru", 0)
    assertEquals("Новое сообщение", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

    // German is refused with false and leaves Russian in place.
    assertEquals(false, RecordingPromise().also { locale.setLocale("de", it) }.value)
    assertEquals("ru", RecordingPromise().also { locale.getLocale(it) }.value)
  }

  @Test
  fun secureScreenTogglesTheActivityWindow() {
    val (controller, ctx) = launch()
    val secure = ctx.getNativeModule(SecureScreenModule::class.java)!!
    assertEquals(true, secure.constants["canBlockScreenshots"])

    val off = RecordingPromise().also { secure.setEnabled(Arguments.createMap().apply { putBoolean("enabled", false) }, it) }
    assertEquals(false, off["enabled"])
    assertEquals(true, off["asRequested"])
    assertTrue(controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE == 0)
    assertEquals(false, RecordingPromise().also { secure.isEnabled(it) }["enabled"])

    // Destroying the activity makes ReactHost.onHostDestroy clear the context's current activity,
    // so the next request has no window to flag.
    controller.pause().stop().destroy()
    val none = RecordingPromise().also { secure.setEnabled(Arguments.createMap(), it) }
    assertEquals(false, none["enabled"])
    assertEquals(false, none["asRequested"])
  }
}
