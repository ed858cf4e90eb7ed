/*
 * Feeds RTP video from two senders over loopback UDP into MulticastVideoManager. A Robolectric AVC
 * codec records what it is given, and the test checks that every frame from each sender comes out
 * whole and in order. The two senders' packets are interleaved, so frames have to be rebuilt per
 * SSRC.
 */
package com.cydatra.domain

import android.content.Context
import android.media.MediaFormat
import androidx.test.core.app.ApplicationProvider
import com.cydatra.domain.multicast.MulticastVideoManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class MulticastVideoManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val loopback = InetAddress.getLoopbackAddress()

    @Test
    fun decodesEachPeersFramesWholeFromRtpOnLoopback() {
        // The decoder stand-in keeps each access unit it is given, less the filler dots
        val decoded = Collections.synchronizedList(mutableListOf<String>())
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(4096, 4096) { input, _ ->
            decoded += String(ByteArray(input.remaining()).also { input.get(it) }).replace(".", "")
        })
        // Binding port 0 picks a free port; the socket is closed at once so the manager can bind
        // that port.
        val port = DatagramSocket(0, loopback).use { it.localPort }
        val manager = MulticastVideoManager(context)
        manager.initialize("127.0.0.1", port, 1)

        // Two peers send 12 frames each (more than the decoder's 10 input buffers), every frame in two RTP
        // packets (the second one marked), numbered alike
        val sent = mutableListOf<String>()
        DatagramSocket(0, loopback).use { peers ->
            for (n in 0 until 12) {
                // Each frame is about 1516 bytes of text, too large for one packet, so it is split
                // at byte 1388.
                val frames = listOf(2, 3).associateWith { ssrc -> "<peer $ssrc frame $n" + ".".repeat(1500) + ">" }
                for (part in 0..1) frames.forEach { (ssrc, frame) ->
                    val payload = frame.toByteArray().let { if (part == 0) it.copyOf(1388) else it.copyOfRange(1388, it.size) }
                    // A 12-byte RTP header: version 2; payload type 96, with the marker bit set
                    // only on the second part; sequence 2n+part; timestamp 6000n; then the
                    // sender's SSRC. For frame 3 the parts carry sequence 6 and 7 and timestamp
                    // 18000.
                    val packet = ByteBuffer.allocate(12 + payload.size).put(0x80.toByte()).put((part shl 7 or 96).toByte())
                        .putShort((2 * n + part).toShort()).putInt(6000 * n).putInt(ssrc).put(payload).array()
                    peers.send(DatagramPacket(packet, packet.size, loopback, port))
                }
                // The expected order is peer 2 then peer 3 for each frame number, which is the
                // order their second parts are sent in.
                sent += frames.values.map { it.replace(".", "") }
            }
        }
        val deadline = System.currentTimeMillis() + 5000
        while (decoded.size < sent.size && System.currentTimeMillis() < deadline) Thread.sleep(20)
        manager.release()
        assertEquals(sent, decoded.toList())
    }
}
