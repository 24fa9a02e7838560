package me.bridadex.app

/** Process-wide flag: true while NodeForegroundService runs. */
object NodeState {
    @Volatile var running = false
}
