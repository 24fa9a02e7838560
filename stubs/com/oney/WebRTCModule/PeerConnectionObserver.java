// Stand-in for the react-native-webrtc peer connection: its RTP senders and receivers by id.
package com.oney.WebRTCModule;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import livekit.org.webrtc.RtpReceiver;
import livekit.org.webrtc.RtpSender;

public class PeerConnectionObserver {
    private final Map<String, RtpSender> senders = new ConcurrentHashMap<>();
    private final Map<String, RtpReceiver> receivers = new ConcurrentHashMap<>();

    /** A sender takes its track's id; the receiver of the same transceiver gets a new one. */
    WritableMap addTrack(String trackId) {
        String receiverId = UUID.randomUUID().toString();
        senders.put(trackId, new RtpSender());
        receivers.put(receiverId, new RtpReceiver());
        WritableMap ids = Arguments.createMap();
        ids.putString("senderId", trackId);
        ids.putString("receiverId", receiverId);
        return ids;
    }

    public RtpSender getSender(String id) {
        return senders.get(id);
    }

    public RtpReceiver getReceiver(String id) {
        return receivers.get(id);
    }
}
