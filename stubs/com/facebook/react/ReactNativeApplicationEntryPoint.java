// Stand-in for React Native's ReactNativeApplicationEntryPoint. On a device it loads React Native's
// native libraries (Hermes, the JNI bridge); they cannot load on the JVM, so it loads nothing.
package com.facebook.react;

import android.content.Context;

public final class ReactNativeApplicationEntryPoint {
    private ReactNativeApplicationEntryPoint() {}

    public static void loadReactNative(Context context) {}
}
