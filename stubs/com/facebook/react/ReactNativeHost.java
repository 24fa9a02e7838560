// Stand-in for React Native's ReactNativeHost, the old architecture's host: the app runs on
// ReactHost, so nothing here makes one.
package com.facebook.react;

public abstract class ReactNativeHost {}
