package me.bridadex.app

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat

object IncomingCallNotifier {
  private const val ACTION_INCOMING = "incoming"
  private const val ACTION_ACCEPT = "accept"
  private const val ACTION_DECLINE = "decline"
  private const val ACTION_LATER = "later"
  /**
   * The notification is removed 65 seconds after posting if it has not been dismissed first; the
   * value is passed to setTimeoutAfter.
   */
  private const val RING_TIMEOUT_MS = 65_000L

  fun show(context: Context, payload: IncomingCallPayload): Boolean {
    val foreground = AppVisibility.isForegroundForInApp(context)
    val reactBridgeAvailable = CallBridgeModule.instance != null
    // Both conditions must hold and the emit must report success; otherwise control falls through
    // to the notification path, so the call is still presented.
    if (IncomingCallPresentation.shouldUseInAppUi(foreground, reactBridgeAvailable) && CallBridgeModule.emitIncomingCall(payload)) {
      // Removes any notification already posted for this callId, so the in-app screen and a
      // ringing notification do not appear together.
      CallNotifications.cancelIncoming(context, payload.callId)
      CallLogBuffer.add("CALL-FCM", "in-app callId=${payload.callId} type=${payload.callType}")
      return true
    }

    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return false
    // From Android 13 posting requires this runtime permission and the system would drop the
    // notification without it, so the method reports false instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      CallLogBuffer.add("CALL-FCM", "ring skipped: POST_NOTIFICATIONS missing")
      return false
    }

    // The full-screen intent also serves as the content intent, so tapping the notification body
    // opens the same incoming-call screen.
    val full = activityIntent(context, payload, ACTION_INCOMING)
    val decline = activityIntent(context, payload, ACTION_DECLINE)
    val accept = activityIntent(context, payload, ACTION_ACCEPT)
    val localized = AppLocale.localized(context)
    val title = localized.getString(R.string.notification_incoming_call_title)
    // Defaults suit a one-to-one call: ongoing and not auto-cancelled, so it stays until handled.
    // Conference invitations flip both, so a tap dismisses them, and use CATEGORY_EVENT. A display
    // name that is empty after filtering falls back to the generic title.
    val builder = NotificationCompat.Builder(context, CallNotifications.CALLS_CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_menu_call)
      .setContentTitle(payload.displayName.ifEmpty { title })
      .setContentText(
        when {
          // For conferences this text only stands until the inviter and title line below replaces
          // it.
          payload.isConference -> localized.getString(R.string.notification_conference_invitation_title)
          payload.isVideo -> localized.getString(R.string.notification_incoming_video_call_title)
          else -> title
        },
      )
      .setCategory(if (payload.isConference) NotificationCompat.CATEGORY_EVENT else NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(!payload.isConference)
      .setAutoCancel(payload.isConference)
      .setOnlyAlertOnce(true)
      .setContentIntent(full)
      .setTimeoutAfter(RING_TIMEOUT_MS)
      .setFullScreenIntent(full, true)

    // Conferences get Later and Accept actions but no Decline. For example, inviterPosition "Host"
    // with a blank conferenceTitle gives "Host"; if both are blank, the conference invitation
    // string is used.
    if (payload.isConference) {
      val later = activityIntent(context, payload, ACTION_LATER)
      builder
        .setSubText(payload.conferenceTitle.ifEmpty { title })
        .setContentText(listOf(payload.inviterPosition, payload.conferenceTitle).filter { it.isNotBlank() }.joinToString(" · ").ifEmpty { localized.getString(R.string.notification_conference_invitation_title) })
        .addAction(android.R.drawable.ic_menu_recent_history, localized.getString(R.string.notification_call_later), later)
        .addAction(android.R.drawable.ic_menu_call, localized.getString(R.string.notification_call_accept), accept)
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // On API 31+ one-to-one calls use the system CallStyle, which builds its own decline and
      // accept buttons from the two intents instead of addAction.
      val person = Person.Builder()
        .setName(payload.displayName.ifEmpty { title })
        .setImportant(true)
        .build()
      builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(person, decline, accept))
    } else {
      builder
        .addAction(android.R.drawable.ic_menu_close_clear_cancel, localized.getString(R.string.notification_call_decline), decline)
        .addAction(android.R.drawable.ic_menu_call, localized.getString(R.string.notification_call_accept), accept)
    }

    // The notification ID is fixed, so the tag built from callId is what keeps notifications for
    // different calls apart.
    manager.notify(CallNotifications.incomingTag(payload.callId), CallNotifications.INCOMING_NOTIFICATION_ID, builder.build())
    // This value is only logged: on API 34+ full-screen intents may be disallowed, and the
    // notification is posted either way.
    val fullScreenAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager.canUseFullScreenIntent()
    CallLogBuffer.add("CALL-FCM", "ring callId=${payload.callId} type=${payload.callType} fullScreen=$fullScreenAllowed")
    return true
  }

  /**
   * The request code mixes the callId and action hashes, so accept and decline for one call
   * normally map to separate PendingIntents. FLAG_UPDATE_CURRENT refreshes a matching one, and
   * FLAG_IMMUTABLE keeps the URI fixed once handed to the system.
   */
  private fun activityIntent(context: Context, payload: IncomingCallPayload, action: String): PendingIntent {
    val intent = Intent(context, MainActivity::class.java).apply {
      setAction(Intent.ACTION_VIEW)
      data = callUri(payload, action)
      // SINGLE_TOP with CLEAR_TOP delivers the URI to an existing MainActivity instead of stacking
      // a new instance on top of it.
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    return PendingIntent.getActivity(
      context,
      payload.callId.hashCode() * 31 + action.hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  /**
   * Every field is appended even when it is empty. name carries the filtered displayName rather
   * than callerName, and waitingRoom is written as the literal true or false, which fromData also
   * accepts.
   */
  private fun callUri(payload: IncomingCallPayload, action: String): Uri =
    Uri.Builder()
      .scheme("bridadex")
      .authority("call")
      .appendQueryParameter("action", action)
      .appendQueryParameter("callId", payload.callId)
      .appendQueryParameter("callType", payload.callType)
      .appendQueryParameter("wallet", payload.callerWallet)
      .appendQueryParameter("name", payload.displayName)
      .appendQueryParameter("url", payload.url)
      .appendQueryParameter("code", payload.code)
      .appendQueryParameter("purpose", payload.purpose)
      .appendQueryParameter("conferenceTitle", payload.conferenceTitle)
      .appendQueryParameter("inviterPosition", payload.inviterPosition)
      .appendQueryParameter("waitingRoom", if (payload.waitingRoom) "true" else "false")
      .build()
}
