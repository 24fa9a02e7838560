/*
 * Process-wide display state of the current call, held in volatile fields that are read and
 * written one by one with no lock across them.
 */
package me.bridadex.app

/**
 * Prozessweiter Anzeige-Zustand des aktuellen Anrufs.
 */
object CallState {
  @Volatile var active: Boolean = false
  @Volatile var kind: String = "audio"
  @Volatile var peer: String = ""
  @Volatile var title: String = ""
  @Volatile var callId: String = ""
  @Volatile var startedAt: Long = 0L
  @Volatile var connectedAt: Long = 0L
  @Volatile var speaker: Boolean = false
}
