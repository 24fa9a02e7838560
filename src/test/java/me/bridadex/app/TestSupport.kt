/*
 * Shared helpers for the Robolectric tests. RecordingPromise records how a module call settled.
 * launch builds MainActivity through Robolectric's setup, which runs create and resume, and
 * returns it together with the React context. The other helpers grant permissions, idle the main
 * looper and read emitted events. Call launch before reactContext, because the context exists only
 * after an activity has started the React host.
 */
package me.bridadex.app

import android.content.Intent
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.PlainMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What JS gets back from a module call. */
class RecordingPromise : Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    // The value goes to JavaScript, so a map is consumed as the bridge does.
    (value as? PlainMap)?.consume()
    settled = true
    this.value = value
  }

  /**
   * Every reject overload keeps only the code, so tests compare rejection codes and never
   * messages.
   */
  override fun reject(code: String?, message: String?) = rejected(code)

  override fun reject(code: String?, throwable: Throwable?) = rejected(code)

  override fun reject(code: String?, message: String?, throwable: Throwable?) = rejected(code)

  private fun rejected(code: String?) {
    settled = true
    this.code = code
  }

  /**
   * Throws if the value is not a map, for example when the call was rejected and value is still
   * null.
   */
  operator fun get(key: String): Any? = (value as Map<*, *>)[key]
}

/** Launches MainActivity as Android would, resumed, and gives its React context. */
fun launch(intent: Intent? = null): Pair<ActivityController<MainActivity>, ReactApplicationContext> {
  val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
  return controller to reactContext()
}

fun reactContext(): ReactApplicationContext =
  (RuntimeEnvironment.getApplication() as ReactApplication).reactHost.currentReactContext!!

fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** The events JS received with this name, in order. */
fun ReactApplicationContext.events(name: String): List<Any?> = emittedEvents.filter { it.key == name }.map { it.value }
