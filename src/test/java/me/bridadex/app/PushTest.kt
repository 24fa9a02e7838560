/*
 * Tests how pushes from Firebase Cloud Messaging become call notifications, JavaScript events or
 * nothing. Each push builds a messaging service and hands it a data message directly. When no
 * activity is in the foreground, an incoming call or a conference invitation posts a ringing
 * notification tagged call-<callId> with id 0. While the app is open, the call reaches JavaScript
 * as an event instead. A call_ended push cancels the ringing and ends an active call, and call
 * deep links opened in the activity clear the ringing and switch the lock-screen and
 * keep-screen-on settings.
 */
package me.bridadex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import com.facebook.react.bridge.Arguments
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
  private val app = RuntimeEnvironment.getApplication()
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

  @Before
  fun newProcess() {
    // As in a new process: no activity has been resumed yet.
    AppVisibility.foreground = false
    // Notification permission is granted in every test, so a missing notification means the push
    // was routed elsewhere or refused, not blocked by permission.
    grant(Manifest.permission.POST_NOTIFICATIONS)
  }

  private fun push(vararg data: Pair<String, String>) {
    val service = Robolectric.buildService(BridadexMessagingService::class.java).create().get()
    // Only data keys are set and there is no notification part, so the service alone decides what
    // gets posted.
    service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())
  }

  private fun ringing(callId: String): Notification? = notifications.getNotification("call-$callId", 0)

  private fun target(intent: Any?): Uri = shadowOf(intent as PendingIntent).savedIntent.data!!

  @Test
  fun incomingVideoCallRingsWithCallStyle() {
    push("type" to "incoming_call", "callId" to "v1", "callType" to "video", "name" to "Alice")

    val notification = ringing("v1")!!
    assertEquals("bridadex_calls", notification.channelId)
    assertEquals("android.app.Notification\$CallStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE))
    assertEquals("Alice", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("Incoming video call", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    val accept = target(notification.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java))
    val decline = target(notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java))
    assertEquals("bridadex://call", "${accept.scheme}://${accept.host}")
    assertEquals("accept", accept.getQueryParameter("action"))
    assertEquals("decline", decline.getQueryParameter("action"))
    assertEquals("v1", decline.getQueryParameter("callId"))
  }

  @Test
  fun incomingCallGoesToJsWhileTheAppIsOpen() {
    // Launching resumes the activity, so the app counts as open and the call arrives only as an
    // incomingCall event.
    val (_, ctx) = launch()
    push("type" to "incoming_call", "callId" to "a1", "callType" to "audio")

    assertNull(ringing("a1"))
    assertEquals("a1", (ctx.events("incomingCall").single() as Map<*, *>)["callId"])
  }

  @Test
  fun conferenceInvitationOffersLaterAndAccept() {
    push("type" to "conference_invitation", "callId" to "k1", "conferenceTitle" to "Weekly sync")

    val actions = ringing("k1")!!.actions.map { it.title.toString() }
    assertEquals(listOf("Later", "Accept"), actions)
  }

  @Test
  fun badPayloadPostsNothing() {
    // A blank callId and an unknown type are both dropped without posting anything.
    push("type" to "incoming_call", "callId" to " ")
    push("type" to "something_else", "callId" to "x1")

    assertEquals(0, notifications.size())
  }

  @Test
  fun callEndedCancelsRingingAndEndsTheMatchingCall() {
    val (controller, ctx) = launch()
    // After the pause the app no longer counts as open, so this call rings as a notification,
    // while the React context stays alive to receive events.
    controller.pause()
    // Starting a call needs the microphone permission; the call service is then built from its
    // started intent so that the call is active.
    grant(Manifest.permission.RECORD_AUDIO)
    push("type" to "incoming_call", "callId" to "e1")
    assertNotNull(ringing("e1"))
    val options = Arguments.createMap().apply { putString("callId", "e1") }
    ctx.getNativeModule(CallBridgeModule::class.java)!!.start(options, RecordingPromise())
    Robolectric.buildService(CallForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    // This one push must both cancel the ringing, reported to JavaScript as incomingCallCancelled,
    // and end the running call.
    push("type" to "call_ended", "callId" to "e1")

    assertNull(ringing("e1"))
    assertEquals("e1", (ctx.events("incomingCallCancelled").single() as Map<*, *>)["callId"])
    assertEquals(1, ctx.events("callEnded").size)
    assertFalse(CallState.active)
  }

  @Test
  fun callDeepLinkAcceptShowsOverLockScreenAndDeclineClearsIt() {
    push("type" to "incoming_call", "callId" to "d1")
    push("type" to "incoming_call", "callId" to "d2")
    val accept = Intent(Intent.ACTION_VIEW, Uri.parse("bridadex://call?action=accept&callId=d1"))
    // Launching with the accept link hands that intent to the activity, which clears d1's ringing
    // and shows the activity over the lock screen with the screen kept on.
    val (controller, reactContext) = launch(accept.setClass(app, MainActivity::class.java))
    val activity = controller.get()

    assertNull(ringing("d1"))
    assertTrue(shadowOf(activity).showWhenLocked)
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

    // newIntent reaches the running activity; the decline link clears d2 and undoes both
    // lock-screen settings.
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bridadex://call?action=decline&callId=d2")))

    assertNull(ringing("d2"))
    assertFalse(shadowOf(activity).showWhenLocked)
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    assertTrue(reactContext.currentActivity === activity)
  }
}
