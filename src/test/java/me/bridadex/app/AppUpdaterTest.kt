package me.bridadex.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
  private val app = RuntimeEnvironment.getApplication()
  private val apk = "new version".toByteArray()
  private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
  private lateinit var updater: AppUpdaterModule

  @Before
  fun open() {
    updater = launch().second.getNativeModule(AppUpdaterModule::class.java)!!
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
  }

  private fun downloadId() = app.getSharedPreferences("bridadex_update_download", Context.MODE_PRIVATE).getLong("id", -1L)

  /** Sets the status that DownloadManager reports for the update's download. */
  private fun setStatus(status: Int) =
    shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(downloadId())).setStatus(status)

  /** Plays DownloadManager's part: the file lands, the download succeeds, the broadcast goes out. */
  private fun completeDownload(promise: RecordingPromise) {
    val id = downloadId()
    setStatus(DownloadManager.STATUS_SUCCESSFUL)
    File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates/bridadex-update.apk").writeBytes(apk)
    app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    // The checksum is computed off the main thread, then settled on it.
    repeat(500) {
      if (promise.settled) return
      idleMain()
      Thread.sleep(10)
    }
  }

  @Test
  fun verifiedDownloadOpensTheInstaller() {
    val result = RecordingPromise().also { updater.downloadAndInstall("https://app.example/bridadex.apk", sha.uppercase(), null, it) }
    assertEquals(1, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
    assertEquals("pending", RecordingPromise().also { updater.getProgress(it) }["status"])
    setStatus(DownloadManager.STATUS_PAUSED)
    assertEquals("paused", RecordingPromise().also { updater.getProgress(it) }["status"])

    completeDownload(result)

    assertEquals(true, result.value)
    val installer = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertEquals("application/vnd.android.package-archive", installer.type)
    assertEquals("content://me.bridadex.app.fileprovider/updates/bridadex-update.apk", installer.data.toString())
  }

  @Test
  fun rejectsBadUrlWrongChecksumAndCancelledDownload() {
    val offHost = RecordingPromise().also { updater.downloadAndInstall("https://evil.example/app.apk", null, null, it) }
    assertEquals("invalid_update_url", offHost.code)
    val badFormat = RecordingPromise().also { updater.downloadAndInstall("https://app.example/app.apk", "xyz", null, it) }
    assertEquals("invalid_update_checksum", badFormat.code)

    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    val noPermission = RecordingPromise().also { updater.downloadAndInstall("https://app.example/app.apk", sha, null, it) }
    assertEquals("install_permission_required", noPermission.code)
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

    val wrong = RecordingPromise().also { updater.downloadAndInstall("https://app.example/app.apk", "0".repeat(64), null, it) }
    completeDownload(wrong)
    assertEquals("update_checksum_failed", wrong.code)

    val cancelled = RecordingPromise().also { updater.downloadAndInstall("https://app.example/app.apk", sha, null, it) }
    assertEquals("update_in_progress", RecordingPromise().also { updater.downloadAndInstall("https://app.example/app.apk", sha, null, it) }.code)
    assertEquals(true, RecordingPromise().also { updater.cancelDownload(it) }.value)
    assertEquals("update_cancelled", cancelled.code)
  }
}
