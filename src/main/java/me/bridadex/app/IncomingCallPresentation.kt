/*
 * Chooses in-app UI only when foreground and the React bridge exists.
 */
package me.bridadex.app

object IncomingCallPresentation {
  fun shouldUseInAppUi(foreground: Boolean, reactBridgeAvailable: Boolean): Boolean = foreground && reactBridgeAvailable
}
