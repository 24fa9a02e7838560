// Stand-in for React Native's ReactHost. Started by the first activity, it makes one
// ReactApplicationContext with every package's modules; the current activity follows the activity
// (set on resume, cleared on destroy), which also hands its results and new intents on.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

public class ReactHost {
    private final Context context;
    private final List<ReactPackage> packages;
    private ReactApplicationContext currentReactContext;

    public ReactHost(Context context, List<ReactPackage> packages) {
        this.context = context;
        this.packages = packages;
    }

    public ReactApplicationContext getCurrentReactContext() {
        return currentReactContext;
    }

    /**
     * Here the context is built synchronously on the calling thread; React Native's start returns
     * a task and loads the JavaScript bundle asynchronously.
     */
    public void start() {
        if (currentReactContext != null) return;
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages) {
            reactContext.addNativeModules(reactPackage.createNativeModules(reactContext));
        }
        currentReactContext = reactContext;
    }

    public void onHostResume(Activity activity) {
        currentReactContext.setCurrentActivity(activity);
    }

    public void onHostDestroy(Activity activity) {
        if (currentReactContext.getCurrentActivity() == activity) currentReactContext.setCurrentActivity(null);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        currentReactContext.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        currentReactContext.onNewIntent(intent);
    }
}
