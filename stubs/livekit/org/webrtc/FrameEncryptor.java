// Stand-in for the WebRTC engine's FrameEncryptor: the native encryptor that a sender runs frames
// through.
package livekit.org.webrtc;

public interface FrameEncryptor {
    long getNativeFrameEncryptor();
}
