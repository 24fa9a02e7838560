/*
 * Asserts nothing; its output is the printed lines. It uses the same launch helper as the tests,
 * so it shows the channels, native modules and secure-window state that launching the activity
 * leaves in place.
 */
package me.bridadex.app

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start, outside the test run: Robolectric plays Android's part, launching MainActivity from
 * the launcher (or from the deep link in -Dbridadex.link) and resuming it; this prints what the
 * app set up. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    // A missing property counts as an empty one, and either way the launcher intent is used.
    val link = System.getProperty("bridadex.link").orEmpty()
    val intent = if (link.isEmpty()) {
      Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    } else {
      Intent(Intent.ACTION_VIEW, Uri.parse(link))
    }
    val (controller, reactContext) = launch(intent.setClass(app, MainActivity::class.java))
    val activity = controller.get()

    println("app: ${app.getString(R.string.app_name)}")
    app.getSystemService(NotificationManager::class.java).notificationChannels.forEach {
      println("channel: ${it.id} \"${it.name}\"")
    }
    reactContext.nativeModules.forEach {
      println("native module: ${it.name}")
    }
    // Masks the window flags with FLAG_SECURE; a nonzero result means screenshots of the window
    // are blocked.
    println("window secure: ${activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0}")
  }
}
