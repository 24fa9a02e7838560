// Stand-in for React Native's ReactApplicationContext. No JavaScript runs here: what a module emits
// through RCTDeviceEventEmitter is kept in emittedEvents, in order, as JavaScript would receive it.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    public final List<Map.Entry<String, Object>> emittedEvents = new CopyOnWriteArrayList<>();
    private final RCTDeviceEventEmitter eventEmitter = (eventName, data) -> {
        if (data instanceof PlainMap) ((PlainMap) data).consume();
        emittedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
    };
    private final List<NativeModule> nativeModules = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private volatile Activity currentActivity;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void addNativeModules(List<NativeModule> modules) {
        nativeModules.addAll(modules);
    }

    public List<NativeModule> getNativeModules() {
        return Collections.unmodifiableList(nativeModules);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : nativeModules) {
            if (moduleInterface.isInstance(module)) return moduleInterface.cast(module);
        }
        return null;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        // Only the device event emitter is served, and any other interface throws, whereas React
        // Native gives a proxy for any JavaScript module interface.
        if (jsInterface == RCTDeviceEventEmitter.class) return jsInterface.cast(eventEmitter);
        throw new IllegalArgumentException("no JavaScript module " + jsInterface.getName());
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.remove(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onNewIntent(intent);
        }
    }
}
