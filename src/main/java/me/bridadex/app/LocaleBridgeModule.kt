/*
 * Exposes the app locale to React Native JavaScript as the BridadexLocale module. Its
 * promise-based setLocale and getLocale delegate to AppLocale, and any Throwable rejects the
 * promise with code bridadex_locale.
 */
package me.bridadex.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class LocaleBridgeModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  override fun getName(): String = NAME

  @ReactMethod
  fun setLocale(locale: String, promise: Promise) {
    try {
      promise.resolve(AppLocale.set(ctx, locale))
    } catch (e: Throwable) {
      promise.reject("bridadex_locale", e)
    }
  }

  @ReactMethod
  fun getLocale(promise: Promise) {
    try {
      promise.resolve(AppLocale.current(ctx))
    } catch (e: Throwable) {
      promise.reject("bridadex_locale", e)
    }
  }

  companion object {
    const val NAME = "BridadexLocale"
  }
}
