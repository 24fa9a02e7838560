/*
 * Handles each push message: after the library's own handling, the data map goes to
 * CallEndHandler, and an incoming-call notification is shown only when IncomingCallPayload parses
 * it.
 */
package me.bridadex.app

import com.google.firebase.messaging.RemoteMessage
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingService

class BridadexMessagingService : ReactNativeFirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        CallEndHandler.handle(applicationContext, data)

        val payload = IncomingCallPayload.fromData(data) ?: return
        IncomingCallNotifier.show(applicationContext, payload)
    }
}
