// Stand-in for react-native-webrtc's module options, set by the app before the module is made.
package com.oney.WebRTCModule;

public class WebRTCModuleOptions {
    private static final WebRTCModuleOptions INSTANCE = new WebRTCModuleOptions();

    /** Whether screen sharing runs in a media-projection foreground service. */
    public boolean enableMediaProjectionService;

    public static WebRTCModuleOptions getInstance() {
        return INSTANCE;
    }
}
