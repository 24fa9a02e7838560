// Stand-in part of React Native's bridge: the array that Arguments.createArray() gives, a plain
// Java list that JavaScript would read as an array.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class PlainArray extends ArrayList<Object> implements WritableArray {
    @Override
    public void pushString(String value) {
        add(value);
    }
}
