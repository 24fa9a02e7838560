// Stand-in for the react-native-webrtc module. No media engine runs here: JavaScript opens a peer
// connection by id and adds a track to it, which gives the connection a sender and a receiver whose
// ids JavaScript is told.
package com.oney.WebRTCModule;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebRTCModule extends ReactContextBaseJavaModule {
    private final Map<Integer, PeerConnectionObserver> peerConnections = new ConcurrentHashMap<>();

    public WebRTCModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "WebRTCModule";
    }

    public PeerConnectionObserver getPeerConnectionObserver(int id) {
        return peerConnections.get(id);
    }

    @ReactMethod
    public void peerConnectionInit(int id) {
        peerConnections.put(id, new PeerConnectionObserver());
    }

    @ReactMethod
    public void peerConnectionAddTrack(int id, String trackId, Promise promise) {
        PeerConnectionObserver observer = peerConnections.get(id);
        if (observer == null) {
            promise.reject("E_INVALID", "peer connection " + id + " not found");
            return;
        }
        promise.resolve(observer.addTrack(trackId));
    }
}
