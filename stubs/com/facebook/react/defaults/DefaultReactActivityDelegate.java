// Stand-in for React Native's DefaultReactActivityDelegate. Fabric is React Native's renderer; no
// renderer runs here, so the flag changes nothing.
package com.facebook.react.defaults;

import android.app.Activity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
    public DefaultReactActivityDelegate(Activity activity, String mainComponentName, boolean fabricEnabled) {
        super(activity, mainComponentName);
    }
}
