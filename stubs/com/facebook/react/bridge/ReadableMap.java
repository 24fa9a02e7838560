// Stand-in for React Native's ReadableMap: an object that JavaScript passed in.
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    String getString(String name);

    boolean getBoolean(String name);

    double getDouble(String name);
}
