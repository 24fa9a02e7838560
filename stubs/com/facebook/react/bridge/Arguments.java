// Stand-in for React Native's Arguments: makes the maps and arrays that modules hand to JavaScript.
package com.facebook.react.bridge;

public final class Arguments {
    private Arguments() {}

    public static WritableMap createMap() {
        // Gives a plain Java map, where React Native gives a WritableNativeMap that native code
        // backs.
        return new PlainMap();
    }

    public static WritableArray createArray() {
        return new PlainArray();
    }
}
