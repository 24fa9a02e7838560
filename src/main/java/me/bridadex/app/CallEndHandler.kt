/*
 * Handles a data message ending a call; messages CallEndSignal.fromData cannot parse are ignored.
 * JS is told about a cancelled incoming call only when a notification was actually removed. Only
 * an active call whose id matches is finished.
 */
package me.bridadex.app

import android.content.Context
import android.content.Intent

object CallEndHandler {
  /** Cancels the matching FCM incoming-call surface and stops the matching active call. */
  fun handle(context: Context, data: Map<String, String>) {
    val event = CallEndSignal.fromData(data) ?: return
    val cancelledIncoming = CallNotifications.cancelIncoming(context, event.callId)
    if (cancelledIncoming) {
      CallBridgeModule.emitIncomingCallCancelled(event.callId)
    }
    val matchesActive = CallEndSignal.matchesActiveCall(CallState.active, CallState.callId, event.callId)
    CallLogBuffer.add("CALL-FCM", "end type=${event.type} incoming=$cancelledIncoming active=$matchesActive")
    if (matchesActive) {
      // If there is no service instance, or finishIfMatches yields null, the service is stopped by
      // intent and state, notification and JS are cleaned up here.
      CallForegroundService.instance?.finishIfMatches(event.callId)
          ?: run {
            context.stopService(Intent(context, CallForegroundService::class.java))
            CallState.active = false
            CallNotifications.cancelOngoing(context)
            CallBridgeModule.emitCallEnded()
          }
    }
  }
}
