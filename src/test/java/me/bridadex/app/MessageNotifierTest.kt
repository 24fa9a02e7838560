/*
 * Tests the message notifier module, which turns a message map from JavaScript into a notification
 * posted under the map's tag with id 0 on the messenger channel. The notification stays private on
 * the lock screen behind a generic public version, and it opens a chat deep link carrying the
 * message and conversation ids. The tests also show the module's refusals. A messageId already
 * shown, a blank messageId and a missing notification permission all resolve false rather than
 * rejecting.
 */
package me.bridadex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageNotifierTest {
  private val app = RuntimeEnvironment.getApplication()
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

  /**
   * Builds the payload JavaScript sends; only messageId varies, so a test can repeat it or blank
   * it.
   */
  private fun message(messageId: String): WritableMap = Arguments.createMap().apply {
    putString("title", "Alice")
    putString("body", "Hi there")
    putString("wallet", "0xabc")
    putString("conversationId", "conv1")
    putString("messageId", messageId)
    putDouble("sentAt", 1_700_000_000_000.0)
    putString("tag", "chat-conv1")
  }

  private fun text(notification: Notification, key: String) = notification.extras.getCharSequence(key).toString()

  @Test
  fun showPostsPrivateAndPublicNotificationOnce() {
    grant(Manifest.permission.POST_NOTIFICATIONS)
    val (_, ctx) = launch()
    val notifier = ctx.getNativeModule(MessageNotifierModule::class.java)!!

    assertEquals(true, RecordingPromise().also { notifier.show(message("m1"), it) }.value)
    val notification = notifications.getNotification("chat-conv1", 0)
    assertEquals("bridadex_messenger", notification.channelId)
    assertEquals("Alice", text(notification, Notification.EXTRA_TITLE))
    assertEquals(Notification.VISIBILITY_PRIVATE, notification.visibility)
    assertEquals("New message", text(notification.publicVersion, Notification.EXTRA_TITLE))
    val link = shadowOf(notification.contentIntent).savedIntent.data!!
    assertEquals("chat", link.host)
    assertEquals("m1", link.getQueryParameter("messageId"))
    assertEquals("conv1", link.getQueryParameter("conversationId"))

    // Sending the same messageId a second time resolves false, so each message is posted at most
    // once.
    assertEquals(false, RecordingPromise().also { notifier.show(message("m1"), it) }.value)
  }

  @Test
  fun showRefusesBlankIdAndMissingPermission() {
    val (_, ctx) = launch()
    val notifier = ctx.getNativeModule(MessageNotifierModule::class.java)!!

    // This runs before the grant, so the permission is missing and show resolves false.
    assertEquals(false, RecordingPromise().also { notifier.show(message("m2"), it) }.value)
    grant(Manifest.permission.POST_NOTIFICATIONS)
    assertEquals(false, RecordingPromise().also { notifier.show(message(" "), it) }.value)
    assertNull(notifications.getNotification("chat-conv1", 0))
    // m2 was refused earlier for lack of permission and now succeeds, so that refusal did not mark
    // the id as shown.
    assertEquals(true, RecordingPromise().also { notifier.show(message("m2"), it) }.value)
  }
}
