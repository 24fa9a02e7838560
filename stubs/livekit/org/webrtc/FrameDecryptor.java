// Stand-in for the WebRTC engine's FrameDecryptor: the native decryptor that a receiver runs frames
// through.
package livekit.org.webrtc;

public interface FrameDecryptor {
    long getNativeFrameDecryptor();
}
