// Stand-in for the WebRTC engine's RtpReceiver: keeps the frame decryptor attached to it.
package livekit.org.webrtc;

public class RtpReceiver {
    private volatile FrameDecryptor frameDecryptor;

    public void setFrameDecryptor(FrameDecryptor frameDecryptor) {
        this.frameDecryptor = frameDecryptor;
    }

    public FrameDecryptor getFrameDecryptor() {
        return frameDecryptor;
    }
}
