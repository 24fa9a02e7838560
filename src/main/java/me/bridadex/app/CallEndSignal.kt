/*
 * Turns a string data map into a call-end signal and checks it against the active call. Both steps
 * reject blank ids, so an empty id never ends a call.
 */
package me.bridadex.app

data class CallEndSignal(
  val callId: String,
  val type: String,
) {
  companion object {
    private val TYPES = setOf("call_ended", "call_cancelled")

    /**
     * Values are trimmed before the checks, so " call_ended " is accepted. A missing key becomes
     * empty and yields null.
     */
    fun fromData(data: Map<String, String>): CallEndSignal? {
      val type = data["type"]?.trim().orEmpty()
      if (type !in TYPES) return null
      val callId = data["callId"]?.trim().orEmpty()
      if (callId.isEmpty()) return null
      return CallEndSignal(callId = callId, type = type)
    }

    fun matchesActiveCall(active: Boolean, activeCallId: String, endedCallId: String): Boolean {
      if (!active || activeCallId.isBlank() || endedCallId.isBlank()) return false
      return activeCallId == endedCallId
    }
  }
}
