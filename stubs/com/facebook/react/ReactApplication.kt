// Stand-in for React Native's ReactApplication: the application that holds the React host.
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
    get() = throw UnsupportedOperationException("the app runs on reactHost, not ReactNativeHost")

  val reactHost: ReactHost
}
