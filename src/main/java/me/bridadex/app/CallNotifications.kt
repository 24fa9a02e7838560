/*
 * Holds the channel and notification identifiers and cancels call notifications through
 * NotificationManager. An incoming-call notification is addressed by the tag "call-" plus the call
 * id together with id 0, so cancelIncoming only matches one that was posted with incomingTag.
 */
package me.bridadex.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object CallNotifications {
  const val CALLS_CHANNEL_ID = "bridadex_calls"
  const val ONGOING_CHANNEL_ID = "bridadex_call_ongoing"
  const val MESSENGER_CHANNEL_ID = "bridadex_messenger"

  const val ONGOING_NOTIFICATION_ID = 4712
  const val INCOMING_NOTIFICATION_ID = 0

  private const val INCOMING_TAG_PREFIX = "call-"
  private const val OPEN_APP_REQUEST_CODE = 10

  fun incomingTag(callId: String): String = INCOMING_TAG_PREFIX + callId

  fun cancelIncoming(context: Context, callId: String): Boolean {
    val id = callId.trim()
    // A blank or whitespace-only id returns false without touching the manager; true means only
    // that cancel was issued.
    if (id.isEmpty()) return false
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return false
    nm.cancel(incomingTag(id), INCOMING_NOTIFICATION_ID)
    return true
  }

  fun cancelOngoing(context: Context): Boolean {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return false
    nm.cancel(ONGOING_NOTIFICATION_ID)
    return true
  }

  fun openAppPendingIntent(context: Context): PendingIntent {
    val intent = Intent(context, MainActivity::class.java)
    // With the fixed request code 10, FLAG_UPDATE_CURRENT makes every call reuse one
    // PendingIntent. FLAG_IMMUTABLE satisfies the mutability flag Android 12 requires.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    return PendingIntent.getActivity(context, OPEN_APP_REQUEST_CODE, intent, flags)
  }
}
