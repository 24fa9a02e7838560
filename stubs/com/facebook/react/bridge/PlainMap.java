// Stand-in part of React Native's bridge: the map that Arguments.createMap() gives, a plain Java map
// that JavaScript would read as an object. As on the real bridge, a map handed to JavaScript (a
// promise's value or an event) is consumed: it can then be read here, but not written or handed on.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class PlainMap extends LinkedHashMap<String, Object> implements WritableMap {
    private boolean consumed;

    public void consume() {
        if (consumed) throw new IllegalStateException("Map already consumed");
        consumed = true;
    }

    @Override
    public Object put(String key, Object value) {
        if (consumed) throw new IllegalStateException("Map already consumed");
        return super.put(key, value);
    }

    @Override
    public WritableMap copy() {
        PlainMap copy = new PlainMap();
        copy.putAll(this);
        return copy;
    }

    @Override
    public boolean hasKey(String name) {
        return containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        // A missing key counts as null in this stub, whereas React Native's map throws
        // NoSuchKeyException.
        return get(name) == null;
    }

    @Override
    public String getString(String name) {
        // A missing key gives null in this stub, whereas React Native's map throws
        // NoSuchKeyException.
        return (String) get(name);
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) get(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) get(name)).doubleValue();
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        put(key, value);
    }
}
