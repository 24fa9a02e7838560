/*
 * Downloads an APK through the system DownloadManager to one fixed file, checks its size and
 * optional SHA-256, and then opens the system installer for it. Only one downloadAndInstall
 * promise is served at a time: it waits in pending while a broadcast receiver watches for the
 * completion of downloadId, and finishDownload settles it. The download id, URL, checksum and
 * expected size are kept in shared preferences, so a later call for the same URL can reattach to a
 * running or finished download. clearStored wipes that record once a download is consumed,
 * abandoned or rejected. Hashing runs on a worker thread, and its result is posted back to the
 * main thread before installing.
 */
package me.bridadex.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.security.MessageDigest

/**
 * Native Android APK updater.
 *
 * The download is kept in the app's external downloads directory and
 * managed by the system DownloadManager.
 */
class AppUpdaterModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    override fun getName(): String = NAME

    /**
     * Whichever of finishDownload, cancelDownload or invalidate runs first takes this promise and
     * sets it to null, so it is settled once. While it is non-null, new download requests are
     * rejected.
     */
    private var pending: Promise? = null
    /**
     * -1 means there is no active download. The receiver compares broadcast ids against this
     * value.
     */
    private var downloadId: Long = -1L
    /**
     * This is non-null only while registered, which lets registerReceiver and unregister avoid
     * registering or unregistering twice.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * Brings the hashing result back to the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @ReactMethod
    fun getSupportedAbis(promise: Promise) {
        val out = Arguments.createArray()
        Build.SUPPORTED_ABIS.forEach { out.pushString(it) }
        promise.resolve(out)
    }

    @ReactMethod
    fun downloadAndInstall(
        url: String,
        sha256: String?,
        sizeBytes: Double?,
        promise: Promise
    ) {
        if (!isAllowedUrl(url)) {
            promise.reject("invalid_update_url", AppLocale.string(ctx, R.string.update_error_invalid_url))
            return
        }
        // A null or blank checksum disables the hash check. Otherwise it is lowercased so it can
        // match SHA256_PATTERN and the stored value later.
        val expectedSha = sha256?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        if (expectedSha != null && !SHA256_PATTERN.matches(expectedSha)) {
            promise.reject("invalid_update_checksum", "invalid SHA-256")
            return
        }
        // Null, NaN or infinite sizes become -1, which turns off the size check in finishDownload.
        // The fraction is truncated, so 15000000.7 becomes 15000000.
        val expectedSize = sizeBytes
            ?.takeIf { it.isFinite() }
            ?.toLong()
            ?: -1L
        // Permission is checked before pending is set, so this rejection leaves no state behind.
        if (!canInstallPackages()) {
            openInstallPermissionSettings()
            promise.reject(
                "install_permission_required",
                AppLocale.string(ctx, R.string.update_error_install_permission)
            )
            return
        }
        if (pending != null) {
            promise.reject("update_in_progress", AppLocale.string(ctx, R.string.update_error_in_progress))
            return
        }

        val sp = prefs()
        val storedId = sp.getLong(KEY_ID, -1L)
        val storedUrl = sp.getString(KEY_URL, null)
        val storedSha256 = sp.getString(KEY_SHA256, null)
        // Reuse is allowed when no checksum was requested or when the stored checksum equals the
        // requested one. A stored null does not match a requested checksum.
        val storedChecksumIsCompatible = expectedSha == null || storedSha256 == expectedSha
        if (storedId >= 0 && storedUrl == url && storedChecksumIsCompatible) {
            // queryStatus returns -1 when DownloadManager has no row for the id, which lands in
            // the else branch.
            when (queryStatus(storedId)) {
                DownloadManager.STATUS_RUNNING,
                DownloadManager.STATUS_PENDING -> {
                    // Reattaches to the running download without enqueueing again; the receiver
                    // will call finishDownload on completion.
                    pending = promise
                    downloadId = storedId
                    registerReceiver()
                    return
                }
                DownloadManager.STATUS_SUCCESSFUL -> {
                    pending = promise
                    downloadId = storedId
                    // An already finished download is validated and installed at once, using the
                    // size and checksum still stored in preferences.
                    finishDownload(storedId)
                    return
                }
                else -> {
                    // Failed, paused or unknown downloads are dropped, and execution falls through
                    // to a fresh enqueue.
                    clearStored()
                    runCatching {
                        (ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
                            .remove(storedId)
                    }
                }
            }
        } else if (storedId >= 0) {
            // A record for a different URL or an incompatible checksum is discarded before
            // starting over.
            clearStored()
            runCatching {
                (ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
                    .remove(storedId)
            }
        }

        val target = updateFile()
        target.parentFile?.mkdirs()
        // Removes any leftover APK at the fixed path so that a stale file is not taken for the new
        // download.
        if (target.exists()) target.delete()

        pending = promise
        val enqueued = try {
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(AppLocale.string(ctx, R.string.update_download_title))
                .setDescription(AppLocale.string(ctx, R.string.update_download_description))
                .setMimeType("application/vnd.android.package-archive")
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                .setDestinationInExternalFilesDir(
                    ctx,
                    Environment.DIRECTORY_DOWNLOADS,
                    "updates/$UPDATE_FILE_NAME"
                )
            val manager = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
        } catch (e: Throwable) {
            // Undoes the pending state so the next call is not refused as already in progress.
            pending = null
            downloadId = -1L
            promise.reject("update_download_failed", e.message, e)
            return
        }
        downloadId = enqueued
        // The record is written only after enqueue succeeds, so reattachment never points at an id
        // that was not created.
        prefs().edit()
            .putLong(KEY_ID, downloadId)
            .putString(KEY_URL, url)
            .putString(KEY_SHA256, expectedSha)
            .putLong(KEY_SIZE, expectedSize)
            .apply()
        registerReceiver()
    }

    @ReactMethod
    fun getProgress(promise: Promise) {
        // Falls back to the persisted id when this instance has not started or reattached a
        // download. If neither exists, the result is null.
        val id = downloadId.takeIf { it >= 0 } ?: prefs().getLong(KEY_ID, -1L)
        if (id < 0) {
            promise.resolve(null)
            return
        }
        promise.resolve(queryProgress(id))
    }

    @ReactMethod
    fun cancelDownload(promise: Promise) {
        // Captured before clearing so it can be rejected after cleanup, and so the cancel promise
        // can report whether a download was being awaited.
        val activePromise = pending
        val id = downloadId.takeIf { it >= 0 } ?: prefs().getLong(KEY_ID, -1L)
        pending = null
        downloadId = -1L
        unregister()
        clearStored()
        if (id >= 0) {
            runCatching {
                (ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
                    .remove(id)
            }
        }
        activePromise?.reject(
            "update_cancelled",
            AppLocale.string(ctx, R.string.update_error_cancelled)
        )
        // Resolves true only when a downloadAndInstall call was actually waiting.
        promise.resolve(activePromise != null)
    }

    /**
     * Returns -1 when the query yields no cursor or no row.
     */
    private fun queryStatus(id: Long): Int {
        val manager = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            }
        }
        return -1
    }

    /**
     * Any status outside the four mapped ones is reported as "pending". Negative byte counts, such
     * as an unknown total, are clamped to 0. Values are sent as doubles because the bridge passes
     * numbers to JavaScript that way.
     */
    private fun queryProgress(id: Long): WritableMap? {
        val manager = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            val downloaded = cursor.getLong(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            )
            val total = cursor.getLong(
                cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            )
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val stateName = when (status) {
                DownloadManager.STATUS_RUNNING -> "running"
                DownloadManager.STATUS_SUCCESSFUL -> "successful"
                DownloadManager.STATUS_FAILED -> "failed"
                DownloadManager.STATUS_PAUSED -> "paused"
                else -> "pending"
            }
            return Arguments.createMap().apply {
                putString("status", stateName)
                putDouble("downloadedBytes", downloaded.coerceAtLeast(0).toDouble())
                putDouble("totalBytes", total.coerceAtLeast(0).toDouble())
            }
        }
        return null
    }

    private fun finishDownload(id: Long) {
        // Returns when no promise is waiting, so a repeated completion broadcast does nothing.
        val promise = pending ?: return
        pending = null
        // Unregistering first stops further broadcasts from reaching this method while the result
        // is checked.
        unregister()

        val status = queryStatus(id)
        // The completion broadcast also arrives for failed downloads, so the status is checked
        // again here.
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            clearStored()
            promise.reject("update_download_failed", AppLocale.string(ctx, R.string.update_error_download_failed))
            return
        }

        val file = updateFile()
        if (!file.exists() || file.length() <= 0) {
            clearStored()
            promise.reject("update_file_missing", AppLocale.string(ctx, R.string.update_error_file_missing))
            return
        }

        val expectedSize = prefs().getLong(KEY_SIZE, -1L)
        // The size is checked only when it is positive. For example, an expected size of 15000000
        // and a file of 14999000 bytes gives a rejection, and the file is deleted.
        if (expectedSize > 0 && file.length() != expectedSize) {
            clearStored()
            file.delete()
            promise.reject(
                "update_checksum_failed",
                AppLocale.string(ctx, R.string.update_error_checksum)
            )
            return
        }

        // Read before any clearStored call, because clearing would erase it.
        val expectedSha = prefs().getString(KEY_SHA256, null)
        if (!expectedSha.isNullOrEmpty()) {
            // Reading the whole APK happens off the main thread. Install and cleanup run on the
            // main thread through mainHandler.
            Thread {
                val actualSha = try {
                    sha256(file)
                } catch (_: Throwable) {
                    null
                }
                mainHandler.post {
                    // A hashing exception gives null, which is treated the same as a mismatch.
                    if (actualSha != null && actualSha.equals(expectedSha, ignoreCase = true)) {
                        clearStored()
                        install(file, promise)
                    } else {
                        clearStored()
                        file.delete()
                        promise.reject(
                            "update_checksum_failed",
                            AppLocale.string(ctx, R.string.update_error_checksum)
                        )
                    }
                }
            }.start()
            return
        }

        clearStored()
        install(file, promise)
    }

    private fun install(file: File, promise: Promise) {
        try {
            // The authority must match a FileProvider that covers the external downloads
            // directory. Read permission is granted both by the flag and by the clip data.
            // NEW_TASK is needed because the activity is started from a non-activity context. The
            // promise resolves once the installer is launched, not when installation finishes.
            val uri = FileProvider.getUriForFile(
                ctx,
                ctx.packageName + ".fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                clipData = ClipData.newUri(ctx.contentResolver, "bridadex-update", uri)
            }
            ctx.startActivity(intent)
            promise.resolve(true)
        } catch (e: Throwable) {
            promise.reject("update_installer_failed", e.message, e)
        }
    }

    /**
     * Streams the file in chunks of DEFAULT_BUFFER_SIZE * 16 (128 KiB) and returns 64 lowercase
     * hex characters, two per digest byte.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun canInstallPackages(): Boolean {
        // Below Android O there is no per-app permission to install unknown apps, so the check
        // always passes there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return ctx.packageManager.canRequestPackageInstalls()
    }

    private fun openInstallPermissionSettings() {
        try {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (_: Throwable) {
            // Failing to open the settings screen is ignored; the caller
            // still rejects with a permission error.
        }
    }

    /**
     * Uses the same relative path given to setDestinationInExternalFilesDir, so finishDownload
     * checks the file that DownloadManager wrote.
     */
    private fun updateFile(): File =
        File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates/$UPDATE_FILE_NAME")

    private fun prefs() =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun clearStored() {
        // Removes every key in this preferences file: id, URL, checksum and size.
        prefs().edit().clear().apply()
    }

    private fun registerReceiver() {
        if (receiver != null) return
        // The completion broadcast covers every DownloadManager download, so only the id in
        // downloadId is handled.
        val current = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                if (id == downloadId) finishDownload(id)
            }
        }
        receiver = current
        // Registered as exported so the broadcast sent by the DownloadManager system service can
        // be delivered.
        ContextCompat.registerReceiver(
            ctx,
            current,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    private fun unregister() {
        val current = receiver ?: return
        receiver = null
        try {
            ctx.unregisterReceiver(current)
        } catch (_: Throwable) {
            // Already unregistered.
        }
    }

    // Only URLs on the allowed host (or its subdomains) with the same scheme
    // and without user info are accepted.
    private fun isAllowedUrl(raw: String): Boolean {
        return try {
            val candidate = Uri.parse(raw)
            // The scheme and host fall back to literals only if parsing gives null. A host like
            // files.<allowed host> passes, while one that only ends with the allowed host's text
            // without a dot before it fails. Any other scheme also fails.
            val allowedBase = Uri.parse("https://app.example")
            val allowedScheme = allowedBase.scheme?.lowercase() ?: "https"
            val candidateScheme = candidate.scheme?.lowercase()
            if (candidateScheme != allowedScheme || !candidate.userInfo.isNullOrEmpty()) {
                return false
            }
            // A URL without a host is rejected.
            val candidateHost = candidate.host?.lowercase() ?: return false
            val allowedHost = (allowedBase.host ?: "app.example").lowercase()
            candidateHost == allowedHost || candidateHost.endsWith(".$allowedHost")
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Rejects the waiting promise but leaves the DownloadManager download and the stored record,
     * so a later call with the same URL can reattach.
     */
    override fun invalidate() {
        unregister()
        pending?.reject(
            "update_cancelled",
            AppLocale.string(ctx, R.string.update_error_cancelled)
        )
        pending = null
        super.invalidate()
    }

    companion object {
        /**
         * The name under which JavaScript reaches this module.
         */
        const val NAME = "AppUpdater"
        private const val PREFS = "bridadex_update_download"
        private const val UPDATE_FILE_NAME = "bridadex-update.apk"
        private const val KEY_ID = "id"
        private const val KEY_URL = "url"
        private const val KEY_SHA256 = "sha256"
        private const val KEY_SIZE = "size"
        /**
         * Matches lowercase hex only, which is why the checksum is lowercased before it is
         * checked.
         */
        private val SHA256_PATTERN = Regex("^[0-9a-f]{64}$")
    }
}
