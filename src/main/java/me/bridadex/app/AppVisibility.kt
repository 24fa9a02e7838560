/*
 * Keeps a foreground flag set from elsewhere and reports foreground only when that flag is set,
 * the screen is interactive and the keyguard is unlocked. A service that cannot be obtained does
 * not count against foreground.
 */
package me.bridadex.app

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager

/** Process-wide foreground flag. */
object AppVisibility {
    @Volatile var foreground = false

    fun isForegroundForInApp(context: Context): Boolean {
        if (!foreground) return false
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (power != null && !power.isInteractive) return false
        val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        return keyguard == null || !keyguard.isKeyguardLocked
    }
}
