// Stand-in for React Native's DefaultReactHost: makes the React host for the app's packages.
package com.facebook.react.defaults;

import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import java.util.List;

public final class DefaultReactHost {
    private DefaultReactHost() {}

    public static ReactHost getDefaultReactHost(Context context, List<ReactPackage> packageList) {
        // Makes a new host on every call, whereas React Native keeps the first host it makes and
        // returns it again.
        return new ReactHost(context, packageList);
    }
}
