/*
 * Posts a chat message notification once per conversation and message pair, with a
 * lock-screen-safe public version and a tap action that opens MainActivity on a deep-link URI.
 * show first checks its preconditions: a message id, the notification service, the runtime
 * permission on Android 13 and later, and that notifications are enabled. It then records the key
 * in a bounded set that lives in the object, builds both notifications and posts them under a tag.
 * The seen set is shared by all callers, so access is synchronized. show returns true only when it
 * actually posts.
 */
package me.bridadex.app

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

object MessageNotifier {
    /**
     * The bridge module fills every string trimmed and non-null; blank values fall back to
     * localized defaults or derived values further down.
     */
    data class Payload(
        val title: String,
        val body: String,
        val publicTitle: String,
        val publicBody: String,
        val wallet: String,
        val conversationId: String,
        val messageId: String,
        val conversationType: String,
        val sentAt: Long,
        val localKey: String,
        val tag: String,
    )

    /**
     * Every message notification shares id 0, so only the tag tells them apart; posting again
     * under the same tag replaces the earlier notification.
     */
    private const val MESSAGE_NOTIFICATION_ID = 0
    private const val SEEN_LIMIT = 200
    /**
     * Insertion order means the front of the set is the oldest key. The set is kept only in
     * process memory, so it empties when the process dies.
     */
    private val seen = LinkedHashSet<String>()

    fun show(context: Context, payload: Payload): Boolean {
        if (payload.messageId.isBlank()) return false
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        if (!manager.areNotificationsEnabled()) return false

        // Skip messages already shown; keep only the most recent keys.
        val key = "${payload.conversationId}|${payload.messageId}"
        synchronized(seen) {
            // add returns false for a key already present, so a repeated conversation and message
            // pair is rejected before anything is posted.
            if (!seen.add(key)) return false
            // After the 201st distinct key is added, the loop removes the first one inserted,
            // bringing the size back to 200.
            while (seen.size > SEEN_LIMIT) {
                val first = seen.iterator()
                if (first.hasNext()) {
                    first.next()
                    first.remove()
                }
            }
        }

        val intent = chatIntent(context, payload)
        // The localized context only supplies fallback strings; the builders still use the
        // original context.
        val localizedContext = AppLocale.localized(context)
        // Because the private notification is marked VISIBILITY_PRIVATE, this version is shown on
        // a secure lock screen in its place.
        val publicNotification = NotificationCompat.Builder(context, CallNotifications.MESSENGER_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(payload.publicTitle.ifBlank { localizedContext.getString(R.string.notification_message_public_title) })
            .setContentText(payload.publicBody.ifBlank { localizedContext.getString(R.string.notification_message_public_body) })
            .setContentIntent(intent)
            .setAutoCancel(true)
            .build()
        val privateNotification = NotificationCompat.Builder(context, CallNotifications.MESSENGER_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(payload.title.ifBlank { localizedContext.getString(R.string.app_name) })
            .setContentText(payload.body.ifBlank { localizedContext.getString(R.string.notification_message_body) })
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotification)
            .setContentIntent(intent)
            .setWhen(payload.sentAt)
            .setShowWhen(true)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .build()
        // For example, a blank tag with localKey "abc" gives the tag "chat-abc".
        val tag = payload.tag.ifBlank { "chat-${payload.localKey}" }
        manager.notify(tag, MESSAGE_NOTIFICATION_ID, privateNotification)
        return true
    }

    private fun chatIntent(context: Context, payload: Payload): PendingIntent {
        // appendQueryParameter encodes each value, so ids containing reserved characters survive
        // the round trip.
        val uri = android.net.Uri.Builder()
            .scheme("bridadex")
            .authority("chat")
            .appendQueryParameter("type", "message")
            .appendQueryParameter("wallet", payload.wallet)
            .appendQueryParameter("conversationId", payload.conversationId)
            .appendQueryParameter("messageId", payload.messageId)
            .appendQueryParameter("conversationType", payload.conversationType)
            .appendQueryParameter("sentAt", payload.sentAt.toString())
            .build()
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = uri
            // If MainActivity is already on top, it receives this intent as a new intent rather
            // than a second instance being created.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code mixes both id hashes, with overflow wrapping, so separate messages tend
        // to get separate PendingIntents. FLAG_UPDATE_CURRENT refreshes a matching one, and
        // FLAG_IMMUTABLE stops the intent from being filled in by others.
        return PendingIntent.getActivity(
            context,
            payload.messageId.hashCode() * 31 + payload.conversationId.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
