/*
 * Lets JavaScript start and stop NodeForegroundService, ask whether it runs, and read the app
 * version and a default user agent as constants. start needs camera and microphone permission
 * already granted. It then asks for the notification permission and for a battery-optimization
 * exemption through the current activity. Both requests are fire-and-forget, so their outcome
 * never changes start's result. Only the two service-start exceptions become rejections.
 */
package me.bridadex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.webkit.WebSettings
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class NodeBridgeModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
    override fun getName(): String = NAME

    @ReactMethod
    fun start(promise: Promise) {
        val hasCam = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val hasMic = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // start rejects at once here; it never requests these two permissions itself.
        if (!hasCam || !hasMic) {
            promise.reject("no-media-permission", "CAMERA/RECORD_AUDIO not granted")
            return
        }
        requestNotificationPermissionIfNeeded()
        requestBatteryExemption()
        try {
            NodeForegroundService.start(ctx)
            promise.resolve(true)
        } catch (e: IllegalStateException) {
            // Each exception type from starting the service maps to its own rejection code; other
            // exception types propagate.
            promise.reject("fgs-start-failed", e)
        } catch (e: SecurityException) {
            promise.reject("fgs-denied", e)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        NodeForegroundService.stop(ctx)
        promise.resolve(true)
    }

    @ReactMethod
    fun isRunning(promise: Promise) {
        // This reports the NodeState flag as it stands, without checking the service itself.
        promise.resolve(NodeState.running)
    }

    override fun getConstants(): Map<String, Any> = mapOf(
        "appVersion" to BuildConfig.VERSION_NAME,
        "defaultUserAgent" to runCatching { WebSettings.getDefaultUserAgent(ctx) }.getOrDefault("BridadexApp"),
    )

    private fun requestBatteryExemption() {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Returning when already exempt means the system prompt only appears when it can change
        // something.
        if (pm.isIgnoringBatteryOptimizations(ctx.packageName)) return
        // Without a current activity there is nothing to launch the prompt from, so the request is
        // skipped.
        val activity = reactApplicationContext.currentActivity ?: return
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.fromParts("package", ctx.packageName, null))
            activity.startActivity(intent)
        } catch (e: Exception) {
            // Fall back to the general battery optimization settings screen.
            try {
                activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (_: Exception) {}
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        val activity = reactApplicationContext.currentActivity ?: return
        // Request code 1 means the result goes to the activity's permission callback; this module
        // never reads it.
        activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    companion object {
        const val NAME = "NodeBridge"
    }
}
