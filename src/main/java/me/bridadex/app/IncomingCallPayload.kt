/*
 * Holds an incoming call or conference invitation parsed from a string map such as push message
 * data. fromData validates and normalises the map into a payload. The derived properties give the
 * notifier a display name that hides wallet-like identifiers, plus flags for video and conference.
 */
package me.bridadex.app

data class IncomingCallPayload(
  val callId: String,
  val callType: String,
  val callerName: String,
  val callerWallet: String,
  val url: String,
  val code: String,
  val purpose: String = "call",
  val conferenceTitle: String = "",
  val inviterPosition: String = "",
  val waitingRoom: Boolean = false,
) {
  companion object {
    const val TYPE = "incoming_call"
    const val TYPE_CONFERENCE = "conference_invitation"

    // Names that look like wallet addresses or ENS names are not shown as display names.
    private val WALLET_LIKE = Regex("^(?:0x[0-9a-fA-F]{2,}(?:…|\\.{3})?[0-9a-fA-F]*|(?:0x)?41[0-9a-fA-F]{40}|T[1-9A-HJ-NP-Za-km-z]{33}|(?:[a-z0-9-]+\\.)+eth)$", RegexOption.IGNORE_CASE)

    /**
     * Returns null unless type is one of the two constants and callId is non-blank. An explicit
     * purpose wins over type: a conference_invitation whose purpose is blank or "meeting" still
     * becomes a plain call.
     */
    fun fromData(data: Map<String, String>): IncomingCallPayload? {
      val type = data["type"]?.trim()
      if (type != TYPE && type != TYPE_CONFERENCE) return null
      val callId = data["callId"]?.trim().orEmpty()
      if (callId.isEmpty()) return null
      val purpose = data["purpose"]?.trim() ?: if (type == TYPE_CONFERENCE) "conference" else "call"
      return IncomingCallPayload(
        callId = callId,
        callType = if (data["callType"]?.trim() == "video") "video" else "audio",
        callerName = (data["name"] ?: data["callerName"] ?: "").trim(),
        callerWallet = (data["wallet"] ?: data["callerWallet"] ?: data["caller"] ?: data["senderWallet"] ?: "").trim(),
        url = data["url"]?.trim().orEmpty(),
        code = data["code"]?.trim().orEmpty(),
        purpose = if (purpose == "conference") "conference" else "call",
        conferenceTitle = (data["conferenceTitle"] ?: data["title"] ?: "").trim(),
        inviterPosition = data["inviterPosition"]?.trim().orEmpty(),
        waitingRoom = data["waitingRoom"]?.trim()?.lowercase() == "true",
      )
    }

    private fun safeDisplayName(value: String): String {
      val trimmed = value.trim()
      return if (trimmed.isEmpty() || WALLET_LIKE.matches(trimmed)) "" else trimmed
    }
  }

  val displayName: String
    get() = safeDisplayName(callerName).ifEmpty { safeDisplayName(inviterPosition) }
  val isVideo: Boolean get() = callType == "video"
  val isConference: Boolean get() = purpose == "conference"
}
