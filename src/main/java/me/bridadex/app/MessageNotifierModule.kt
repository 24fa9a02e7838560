/*
 * Exposes MessageNotifier.show to React Native JavaScript under the name "MessageNotifier". show
 * copies the options map into a Payload and resolves the promise with whether a notification was
 * posted. Any thrown error instead rejects it with a fixed code.
 */
package me.bridadex.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class MessageNotifierModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName(): String = NAME

  @ReactMethod
  fun show(options: ReadableMap, promise: Promise) {
    try {
      promise.resolve(
        MessageNotifier.show(
          ctx,
          MessageNotifier.Payload(
            title = options.string("title"),
            body = options.string("body"),
            publicTitle = options.string("publicTitle"),
            publicBody = options.string("publicBody"),
            wallet = options.string("wallet"),
            conversationId = options.string("conversationId"),
            messageId = options.string("messageId"),
            conversationType = options.string("conversationType"),
            sentAt = if (options.hasKey("sentAt")) options.getDouble("sentAt").toLong() else System.currentTimeMillis(),
            localKey = options.string("localKey"),
            tag = options.string("tag"),
          ),
        )
      )
    } catch (e: Throwable) {
      // This catches Throwable, so errors from reading the map also end in a rejection rather than
      // a crash.
      promise.reject("bridadex_message_notification", e)
    }
  }

  /**
   * An absent key, a null value or a null string all yield an empty string, so Payload never
   * receives null.
   */
  private fun ReadableMap.string(key: String): String =
    if (hasKey(key) && !isNull(key)) getString(key)?.trim().orEmpty() else ""

  companion object {
    const val NAME = "MessageNotifier"
  }
}
