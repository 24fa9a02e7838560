// Stand-in for the WebRTC engine's RtpSender: keeps the frame encryptor attached to it.
package livekit.org.webrtc;

public class RtpSender {
    private volatile FrameEncryptor frameEncryptor;

    public void setFrameEncryptor(FrameEncryptor frameEncryptor) {
        this.frameEncryptor = frameEncryptor;
    }

    public FrameEncryptor getFrameEncryptor() {
        return frameEncryptor;
    }
}
