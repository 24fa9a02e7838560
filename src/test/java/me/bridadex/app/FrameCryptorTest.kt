/*
 * Checks that the frame cryptor module puts native WebRTC frame encryptors and decryptors on a
 * peer connection's sender and receiver, and that it turns away a short key or an unknown sender
 * or receiver with a separate code for each. Each test launches the activity to get the React
 * context. It creates the peer connection through the WebRTC module before calling the cryptor
 * module, which finds the connection by the same numeric id.
 */
package me.bridadex.app

import android.util.Base64
import com.oney.WebRTCModule.WebRTCModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameCryptorTest {
  /**
   * A 32-byte key holding the bytes 0 to 31, Base64 with no line breaks; the 16-byte key in the
   * second test is rejected.
   */
  private val key = Base64.encodeToString(ByteArray(32) { it.toByte() }, Base64.NO_WRAP)

  @Test
  fun attachesNativeCryptorsToSenderAndReceiver() {
    val (_, ctx) = launch()
    val webrtc = ctx.getNativeModule(WebRTCModule::class.java)!!
    webrtc.peerConnectionInit(1)
    // Adding the track resolves a map with the sender id and receiver id that the cryptor calls
    // need.
    val track = RecordingPromise().also { webrtc.peerConnectionAddTrack(1, "mic", it) }
    val receiverId = track["receiverId"] as String
    val cryptor = ctx.getNativeModule(BridadexFrameCryptorModule::class.java)!!

    val sender = RecordingPromise().also { cryptor.attachSender(1.0, track["senderId"] as String, key, 3.0, true, it) }
    val receiver = RecordingPromise().also { cryptor.attachReceiver(1.0, receiverId, key, 3.0, true, it) }

    assertEquals(true, sender.value)
    assertEquals(true, receiver.value)
    val observer = webrtc.getPeerConnectionObserver(1)
    // A nonzero native handle shows that a real encryptor object now sits on the sender the track
    // created.
    assertNotEquals(0L, observer.getSender("mic").frameEncryptor.nativeFrameEncryptor)
    assertNotEquals(0L, observer.getReceiver(receiverId).frameDecryptor.nativeFrameDecryptor)
  }

  @Test
  fun rejectsBadKeyAndUnknownSenderOrReceiver() {
    val (_, ctx) = launch()
    ctx.getNativeModule(WebRTCModule::class.java)!!.peerConnectionInit(2)
    val cryptor = ctx.getNativeModule(BridadexFrameCryptorModule::class.java)!!
    val shortKey = Base64.encodeToString(ByteArray(16), Base64.NO_WRAP)

    val badKey = RecordingPromise().also { cryptor.attachSender(2.0, "mic", shortKey, 1.0, false, it) }
    val noSender = RecordingPromise().also { cryptor.attachSender(2.0, "missing", key, 1.0, false, it) }
    // Peer connection 9 was never initialised, and the call still rejects with the receiver code.
    val noReceiver = RecordingPromise().also { cryptor.attachReceiver(9.0, "missing", key, 1.0, false, it) }

    assertEquals("bridadex_e2ee_bad_key", badKey.code)
    assertEquals("bridadex_e2ee_sender", noSender.code)
    assertEquals("bridadex_e2ee_receiver", noReceiver.code)
  }
}
