// Stand-in for React Native's ReactActivityDelegate: starts the application's React host with the
// activity and hands it the activity's lifecycle. The main component is JavaScript's; none runs here.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

public class ReactActivityDelegate {
    private final Activity activity;

    /**
     * mainComponentName is dropped here; React Native's delegate keeps it and renders that
     * component.
     */
    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
    }

    private ReactHost getReactHost() {
        return ((ReactApplication) activity.getApplication()).getReactHost();
    }

    public void onCreate() {
        getReactHost().start();
    }

    public void onResume() {
        getReactHost().onHostResume(activity);
    }

    public void onDestroy() {
        getReactHost().onHostDestroy(activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getReactHost().onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        getReactHost().onNewIntent(intent);
    }
}
