// Stand-in for React Native's DefaultNewArchitectureEntryPoint. Fabric, React Native's renderer,
// cannot run on the JVM, so it stays off.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
}
