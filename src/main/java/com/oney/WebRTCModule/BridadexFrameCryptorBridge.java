package com.oney.WebRTCModule;

import livekit.org.webrtc.RtpReceiver;
import livekit.org.webrtc.RtpSender;

/**
 * Attaches a native frame cryptor, given as a raw {@code long} handle, to an RTP sender
 * or receiver of a peer connection via {@code setFrameEncryptor}/{@code setFrameDecryptor}.
 */
public final class BridadexFrameCryptorBridge {

    private BridadexFrameCryptorBridge() {}

    /**
     * @param pcId    the peer connection id.
     * @param senderId the sender's id.
     * @param cryptorHandle the native handle of the frame cryptor; 0 is rejected.
     * @return whether the encryptor was attached.
     */
    public static boolean attachSender(WebRTCModule webrtcModule, int pcId, String senderId, long cryptorHandle) {
        // A zero handle means no cryptor; each failed lookup returns false without touching any
        // sender.
        if (webrtcModule == null || cryptorHandle == 0) return false;
        PeerConnectionObserver obs = webrtcModule.getPeerConnectionObserver(pcId);
        if (obs == null) return false;
        RtpSender sender = obs.getSender(senderId);
        if (sender == null) return false;
        // The encryptor is a lambda that only returns the captured native handle, so one handle
        // can be attached to several senders.
        sender.setFrameEncryptor(() -> cryptorHandle);
        return true;
    }

    /**
     * Receive-side counterpart of attachSender, with the same checks and false results.
     */
    public static boolean attachReceiver(WebRTCModule webrtcModule, int pcId, String receiverId, long cryptorHandle) {
        if (webrtcModule == null || cryptorHandle == 0) return false;
        PeerConnectionObserver obs = webrtcModule.getPeerConnectionObserver(pcId);
        if (obs == null) return false;
        RtpReceiver receiver = obs.getReceiver(receiverId);
        if (receiver == null) return false;
        receiver.setFrameDecryptor(() -> cryptorHandle);
        return true;
    }
}
