/*
 * Hosts the React Native root component and enforces screen-protection and call-window rules on
 * its window. Capture is blocked for the activity's whole lifetime. On API 34+ a screenshot
 * callback lives only between onStart and onStop and forwards each event to SecureScreenModule.
 * AppVisibility.foreground is true only between onResume and onPause. The launching intent and
 * every later one pass through applyCallWindowMode, which sets or clears the lock-screen and
 * keep-screen-on flags from the intent's URI.
 */
package me.bridadex.app

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
          // 🔒 запретить скриншоты и запись экрана
          window.setFlags(
              WindowManager.LayoutParams.FLAG_SECURE,
              WindowManager.LayoutParams.FLAG_SECURE
          )
          super.onCreate(savedInstanceState)

          // На Android 13+ отключаем превью окна в «Недавних».
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
              setRecentsScreenshotEnabled(false)
          }
          applyCallWindowMode(intent)
      }

      override fun onStart() {
          super.onStart()
          // Коллбэк скриншота нужен только пока приложение на переднем плане.
          // API 34+; ниже — ничего не делает.
          registerScreenshotCallback()
      }

      override fun onStop() {
          unregisterScreenshotCallback()
          super.onStop()
      }

      override fun onResume() {
          super.onResume()
          AppVisibility.foreground = true
      }

      override fun onPause() {
          AppVisibility.foreground = false
          super.onPause()
      }

      override fun onNewIntent(intent: Intent) {
          super.onNewIntent(intent)
          // Replaces the stored intent so later getIntent() calls see this one rather than the
          // launching intent.
          setIntent(intent)
          applyCallWindowMode(intent)
      }

      private fun registerScreenshotCallback() {
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
          // Skips a second registration while one is already stored.
          if (screenCaptureCallback != null) return
          val cb = Activity.ScreenCaptureCallback {
              SecureScreenModule.emitScreenshot()
          }
          try {
              @Suppress("NewApi")
              registerScreenCaptureCallback(mainExecutor, cb)
              // Храним ТУ ЖЕ ссылку, чтобы в unregister передать идентичный экземпляр.
              screenCaptureCallback = cb
          } catch (t: Throwable) {
              // A failed registration leaves the field null, so unregister has nothing to remove.
              Log.w(TAG, "screenshot callback not registered", t)
          }
      }

      private fun unregisterScreenshotCallback() {
          val cb = screenCaptureCallback ?: return
          // Cleared before the API check and the call, so a failing unregister still lets the next
          // onStart register afresh.
          screenCaptureCallback = null
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
          try {
              @Suppress("NewApi")
              unregisterScreenCaptureCallback(cb as Activity.ScreenCaptureCallback)
          } catch (t: Throwable) {
              Log.w(TAG, "screenshot callback not unregistered", t)
          }
      }

      /**
       * Поднимает окно входящего звонка поверх keyguard, но ТОЛЬКО для интентов
       * bridadex://call. Для action accept/decline снимает уведомление входящего звонка.
       */
      private fun applyCallWindowMode(intent: Intent?) {
          val data = intent?.data
          val isBridadex = data?.scheme == "bridadex"
          val isCallRoute = isBridadex && data?.host == "call"
          // Values are trimmed, so " accept " still matches.
          val action = if (isCallRoute) data?.getQueryParameter("action")?.trim().orEmpty() else ""
          val callId = if (isCallRoute) data?.getQueryParameter("callId")?.trim().orEmpty() else ""
          if (isCallRoute && callId.isNotEmpty() && (action == "accept" || action == "decline")) {
              CallNotifications.cancelIncoming(this, callId)
          }
          // Only decline keeps the window off the lock screen; accept, an unknown action or no
          // action at all show it.
          val onLockScreen = isCallRoute && action != "decline"
          // On API 27+ both setters receive the boolean, so a false also undoes an earlier true.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
              setShowWhenLocked(onLockScreen)
              setTurnScreenOn(onLockScreen)
          } else if (onLockScreen) {
              @Suppress("DEPRECATION")
              window.addFlags(
                  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                      WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
              )
          } else {
              // Clears the lock-screen flags that an earlier call intent added.
              @Suppress("DEPRECATION")
              window.clearFlags(
                  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                      WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
              )
          }
          // Keep-screen-on follows onLockScreen on every API level.
          if (onLockScreen) {
              window.addFlags(
                  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
              )
          } else {
              window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          }
      }

      override fun getMainComponentName(): String = "Bridadex"

      /**
       * Typed Any? and holds the exact instance that was registered, which the unregister call
       * casts back.
       */
      private var screenCaptureCallback: Any? = null // android.app.Activity.ScreenCaptureCallback (API 34+)

      override fun createReactActivityDelegate(): ReactActivityDelegate =
          DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)

    companion object {
        private const val TAG = "SecureScreen"
    }
}
