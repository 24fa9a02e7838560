// Stand-in for React Native's ReactContextBaseJavaModule: the base of a native module that holds
// its React context.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    /** The constants JavaScript reads on the module object; none by default. */
    public Map<String, Object> getConstants() {
        return null;
    }

    public void invalidate() {}
}
