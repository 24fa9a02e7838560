/*
 * Gives JavaScript two promise-based calls that turn a Base64 key into a native frame encryptor or
 * decryptor and attach its handle to a sender or receiver held by WebRTCModule. Both calls take
 * the same path: find WebRTCModule, decode and length-check the key, create the native object
 * through JNI, and then attach it by peer connection id and sender or receiver id. Each step is
 * logged to CallLogBuffer. Every failure rejects the promise with a code naming the step, and
 * success resolves true.
 */
package me.bridadex.app

import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.oney.WebRTCModule.BridadexFrameCryptorBridge
import com.oney.WebRTCModule.WebRTCModule

// Нативный FrameCryptor-мост React Native: создаёт через JNI (libbridadex_frame_cryptor.so)
// шифратор/дешифратор кадров и навешивает их на sender/receiver WebRTCModule.
class BridadexFrameCryptorModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    /**
     * Implemented in the library loaded by the companion; callers treat a returned 0 as failure
     * and any other value as a handle for the bridge.
     */
    private external fun nativeCreateEncryptor(key: ByteArray, keyId: Int, audio: Boolean): Long

    private external fun nativeCreateDecryptor(key: ByteArray, keyId: Int, audio: Boolean): Long

    /**
    * Навешивает шифратор кадров на RTP-sender. Ключ — 32 байта в Base64.
    */
    @ReactMethod
    fun attachSender(
        peerConnectionId: Double,
        senderId: String,
        keyBase64: String,
        keyId: Double,
        audio: Boolean,
        promise: Promise,
    ) {
        // Catching Throwable turns a malformed Base64 string, a JNI error or a bridge exception
        // into a rejection instead of a crash.
        try {
            val webrtcModule = reactContext.getNativeModule(WebRTCModule::class.java)
                ?: return promise.reject("bridadex_e2ee_no_webrtc", "WebRTCModule is not registered")

            // A 32-byte key arrives as 44 Base64 characters ending in one '=' pad; a 16-byte key
            // decodes fine but is rejected by the size check before native code sees it.
            val keyBytes = Base64.decode(keyBase64, Base64.NO_WRAP)
            if (keyBytes.size != 32) return promise.reject("bridadex_e2ee_bad_key", "expected 32-byte key, got ${keyBytes.size}")

            CallLogBuffer.add("E2EE", "create encryptor audio=$audio")
            // JavaScript numbers arrive as Double, so toInt() drops any fraction: 3.0 becomes 3.
            val handle = nativeCreateEncryptor(keyBytes, keyId.toInt(), audio)
            if (handle == 0L) return promise.reject("bridadex_e2ee_create", "could not create encryptor")

            CallLogBuffer.add("E2EE", "attach sender pc=${peerConnectionId.toInt()} audio=$audio")
            val ok = BridadexFrameCryptorBridge.attachSender(webrtcModule, peerConnectionId.toInt(), senderId, handle)
            CallLogBuffer.add("E2EE", "attach sender result=$ok")
            if (ok) promise.resolve(true) else promise.reject("bridadex_e2ee_sender", "sender $senderId not found")
        } catch (t: Throwable) {
            promise.reject("bridadex_e2ee_sender", t)
        }
    }

    /**
     * Mirrors attachSender, but creates a decryptor and rejects with receiver codes.
     */
    @ReactMethod
    fun attachReceiver(
        peerConnectionId: Double,
        receiverId: String,
        keyBase64: String,
        keyId: Double,
        audio: Boolean,
        promise: Promise,
    ) {
        try {
            val webrtcModule = reactContext.getNativeModule(WebRTCModule::class.java)
                ?: return promise.reject("bridadex_e2ee_no_webrtc", "WebRTCModule is not registered")

            val keyBytes = Base64.decode(keyBase64, Base64.NO_WRAP)
            if (keyBytes.size != 32) return promise.reject("bridadex_e2ee_bad_key", "expected 32-byte key, got ${keyBytes.size}")

            CallLogBuffer.add("E2EE", "create decryptor audio=$audio")
            val handle = nativeCreateDecryptor(keyBytes, keyId.toInt(), audio)
            if (handle == 0L) return promise.reject("bridadex_e2ee_create", "could not create decryptor")

            CallLogBuffer.add("E2EE", "attach receiver pc=${peerConnectionId.toInt()} audio=$audio")
            val ok = BridadexFrameCryptorBridge.attachReceiver(webrtcModule, peerConnectionId.toInt(), receiverId, handle)
            CallLogBuffer.add("E2EE", "attach receiver result=$ok")
            if (ok) promise.resolve(true) else promise.reject("bridadex_e2ee_receiver", "receiver $receiverId not found")
        } catch (t: Throwable) {
            promise.reject("bridadex_e2ee_receiver", t)
        }
    }

    companion object {
        const val NAME = "BridadexFrameCryptor"

        init {
            // Runs when the class is initialized, before any external function can be called; if
            // loading fails, class initialization throws and the module cannot be built.
            System.loadLibrary("bridadex_frame_cryptor")
        }
    }
}
