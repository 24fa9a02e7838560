/*
 * Keeps the last 300 timestamped diagnostic lines in memory and mirrors them to a file in the
 * app's files directory, so a restarted process reloads them. initialize must run first to bind
 * the file; until then add only fills memory. Every public method locks the object, so all threads
 * share one deque.
 */
package me.bridadex.app

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * Datei-Ringbuffer für natives Call-/Recorder-Diagnosematerial. Bleibt über App-/Process-Restarts
 * erhalten, weil die letzten Zeilen beim Initialisieren aus der Datei nachgeladen werden.
 */
object CallLogBuffer {
  private const val MAX_LINES = 300
  private const val MAX_FILE_BYTES = 64L * 1024L

  private val lines = ArrayDeque<String>()
  private val format = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
  private var file: File? = null

  @Synchronized
  fun initialize(context: Context) {
    // Only the first call binds the file; later calls keep the current lines. An unreadable file
    // leaves the buffer empty.
    if (file != null) return
    val f = File(context.filesDir, "call-log.txt")
    file = f
    try {
      val existing = if (f.exists()) f.readLines().takeLast(MAX_LINES) else emptyList()
      lines.clear()
      lines.addAll(existing)
    } catch (_: Throwable) {
      lines.clear()
    }
  }

  @Synchronized
  fun add(tag: String, message: String) {
    val line = "${format.format(Date())} $tag $message"
    lines.addLast(line)
    while (lines.size > MAX_LINES) lines.removeFirst()
    persist()
  }

  @Synchronized
  fun dump(): String {
    return lines.joinToString("\n")
  }

  private fun persist() {
    val f = file ?: return
    try {
      // Past 64 KiB the file is rewritten with only the in-memory lines (at most 300); otherwise
      // just the newest line is appended. The file can therefore exceed the limit by one line
      // before it is trimmed.
      if (f.length() > MAX_FILE_BYTES) {
        f.writeText(lines.joinToString("\n") + "\n")
      } else {
        f.appendText(lines.last() + "\n")
      }
    } catch (_: Throwable) {
    }
  }
}
