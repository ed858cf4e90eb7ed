/*
 * Runs MulticastAudioService and MulticastRoomManager on loopback with Robolectric's audio
 * shadows: a fake microphone feeds capture, and every buffer written to an AudioTrack is appended
 * to played. Service tests set up a DatagramSocket as the relay and either read the RTP packets
 * the service sends or send it packets to play. Room tests register accounts with the backend
 * through RawClient and check how transmit follows room mode, grants and leaving. The shadow
 * listener and source are static, so each test instance adds them in init and removes them in
 * tearDown.
 */
package com.cydatra.services

import android.media.AudioTrack
import androidx.test.core.app.ApplicationProvider
import com.cydatra.Account
import com.cydatra.CydaTraApp
import com.cydatra.RawClient
import com.cydatra.awaitTrue
import io.socket.client.Ack
import io.socket.thread.EventThread
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class MulticastAudioTest {
    private val app = ApplicationProvider.getApplicationContext<CydaTraApp>()
    private val loopback = InetAddress.getByName("127.0.0.1")
    /**
     * Bytes are stored as ISO-8859-1 text, which maps each byte to exactly one character, so a
     * sent payload can be found with contains.
     */
    private val played = StringBuffer()
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _: AudioTrack, data: ByteArray, _ ->
        played.append(String(data, Charsets.ISO_8859_1))
    }

    init {
        ShadowAudioTrack.addAudioDataListener(listener)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // The default microphone fills every read with 0x11, so captured audio is never
                // all zeros.
                audioData.fill(0x11, offsetInBytes, offsetInBytes + sizeInBytes)
                return sizeInBytes
            }
        })
    }

    @After
    fun tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener)
        ShadowAudioRecord.clearSource()
    }

    /**
     * A minimal RTP header: version 2 with no padding, extension or CSRCs, payload type 96, no
     * marker, sequence 1 and timestamp 480, then the SSRC and the payload.
     */
    private fun rtp(ssrc: Int, payload: ByteArray) =
        ByteBuffer.allocate(12 + payload.size).put(0x80.toByte()).put(96).putShort(1).putInt(480).putInt(ssrc).put(payload).array()

    /**
     * Binds an ephemeral port and closes it, returning a port that was free a moment ago.
     */
    private fun freePort() = DatagramSocket(0, loopback).use { it.localPort }

    /**
     * Blocks until a packet arrives, or throws once the socket's timeout passes.
     */
    private fun DatagramSocket.nextPacket() = DatagramPacket(ByteArray(2048), 2048).also { receive(it) }

    /** A microphone filling its buffer at 48 kHz from its first read: a blocking read waits for what is asked. */
    private fun liveMicrophone() = object : ShadowAudioRecord.AudioRecordSource {
        private var since = 0L
        private var taken = 0L
        // Available bytes are the nanoseconds since the first read divided by 10,417, about 96,000
        // bytes a second, minus what has been handed out; 20 ms after the first read about 1,920
        // bytes have built up.
        private fun buffered() = (System.nanoTime() - since) / 10_417 - taken

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            if (since == 0L) since = System.nanoTime()
            // A blocking 960-byte read made right at the start waits about 10 ms; a non-blocking
            // read returns only what has built up, which may be 0.
            while (isBlocking && buffered() < sizeInBytes) Thread.sleep(1)
            val count = minOf(sizeInBytes.toLong(), buffered()).toInt()
            taken += count
            // Only the returned count is filled, so any shortfall keeps whatever the buffer
            // already held.
            audioData.fill(0x11, offsetInBytes, offsetInBytes + count)
            return count
        }
    }

    @Test
    fun capturedFramesGoToTheRelayAndOtherSourcesArePlayed() {
        DatagramSocket(0, loopback).use { relay ->
            relay.soTimeout = 5_000
            val receivePort = freePort()
            val service = MulticastAudioService(app)
            // The relay's port is the send target and 0x1111 is the SSRC, as the packet checks
            // below show.
            assertTrue(service.initialize("127.0.0.1", receivePort, "127.0.0.1", relay.localPort, 0x1111, "backend-rtp-multicast"))
            service.start()
            try {
                service.setTransmitEnabled(true)
                val packet = DatagramPacket(ByteArray(2048), 2048).also { relay.receive(it) }
                // A sent frame is a 12-byte header plus 960 payload bytes; the SSRC sits at bytes
                // 8 to 11 and the payload is the microphone's nonzero fill.
                assertEquals(12 + 960, packet.length)
                assertEquals(0x1111, ByteBuffer.wrap(packet.data, 8, 4).int)
                assertTrue(packet.data.copyOfRange(12, packet.length).any { it != 0.toByte() })

                // Bytes 1 to 50 repeating form a pattern unlike the microphone's constant fill, so
                // finding it in played shows that this packet was played.
                val voice = ByteArray(960) { (it % 50 + 1).toByte() }
                relay.send(DatagramPacket(rtp(0x2222, voice), 12 + 960, loopback, receivePort))
                awaitTrue(message = "played") { played.contains(String(voice, Charsets.ISO_8859_1)) }
                // The service's own frames go to the relay, not to receivePort, so exactly one
                // packet and one source, 0x2222, have been received.
                assertEquals(1, service.getReceivedPacketCount())
                assertEquals(1, service.getActiveSourceCount())
            } finally {
                service.shutdown()
            }
        }
    }

    @Test
    fun sentFramesHoldOnlyCapturedAudio() {
        ShadowAudioRecord.setSource(liveMicrophone())
        DatagramSocket(0, loopback).use { relay ->
            relay.soTimeout = 5_000
            val service = MulticastAudioService(app)
            assertTrue(service.initialize("127.0.0.1", freePort(), "127.0.0.1", relay.localPort, 0x1111, "backend-rtp-multicast"))
            service.start()
            try {
                service.setTransmitEnabled(true)
                repeat(10) {
                    val packet = relay.nextPacket()
                    // Every byte of ten consecutive frames must be microphone data, so no frame
                    // may go out partly unfilled when a non-blocking read comes back short.
                    assertTrue("frame padded with silence", packet.data.copyOfRange(12, packet.length).all { it == 0x11.toByte() })
                }
            } finally {
                service.shutdown()
            }
        }
    }

    @Test
    fun audioRunsAgainAfterAShutdown() {
        DatagramSocket(0, loopback).use { relay ->
            relay.soTimeout = 5_000
            val service = MulticastAudioService(app)
            for (ssrc in listOf(0x1111, 0x2222)) {
                // The same instance is initialised, started and shut down twice, with a different
                // SSRC each time.
                assertTrue(service.initialize("127.0.0.1", freePort(), "127.0.0.1", relay.localPort, ssrc.toLong(), "backend-rtp-multicast"))
                service.start()
                service.setTransmitEnabled(true)
                // Frames from the first round may still be queued in the relay socket, so packets
                // are skipped until one carries the current SSRC.
                do { val packet = relay.nextPacket() } while (ByteBuffer.wrap(packet.data, 8, 4).int != ssrc)
                service.shutdown()
            }
        }
    }

    @Test
    fun shutdownWaitsForACaptureReadInProgress() {
        val reading = AtomicInteger()
        val readStarted = CountDownLatch(1)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                reading.incrementAndGet()
                readStarted.countDown()
                // Each read takes 100 ms and counts itself while it runs, so a nonzero count after
                // shutdown means a read was still in progress.
                Thread.sleep(100)
                reading.decrementAndGet()
                return sizeInBytes
            }
        })
        val service = MulticastAudioService(app)
        assertTrue(service.initialize("127.0.0.1", freePort(), "127.0.0.1", freePort(), 0x1111, "backend-rtp-multicast"))
        service.start()
        assertTrue(readStarted.await(5, TimeUnit.SECONDS))
        service.shutdown()
        assertEquals("reads still running on the released recorder", 0, reading.get())
    }

    @Test
    fun leavingBeforeTheSenderIsRegisteredStartsNoAudio() {
        val micRead = CountDownLatch(1)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                micRead.countDown()
                return sizeInBytes
            }
        })
        RawClient(Account.register("leaver")).use { client ->
            val roomId = "Brief ${client.account.id}"
            client.emit("create-room", JSONObject().put("roomId", roomId))
            client.emit("join-room", roomId)
            val multicast = client.await("join-response").getJSONObject("multicast")
            val manager = MulticastRoomManager(client.socket, app)
            // Joined and left on the socket's event thread, so the registration's ack comes after the leave.
            EventThread.exec {
                // Open-mic mode with no leader, so nothing in the room state holds transmit back.
                manager.joinRoom(
                    MulticastInfo(multicast.getString("multicastIp"), multicast.getInt("port"), roomId, multicast.getString("ingestHost"), multicast.getInt("ingestPort")),
                    RoomState(RoomMode.OPEN_MIC.value, null, emptyList()),
                    client.account.id
                )
                manager.leaveRoom()
            }
            // Acks are handled in order, so once this one is in, the manager's has been handled too.
            val ack = CompletableFuture<Any>()
            client.socket.emit("register-multicast-sender", JSONObject().put("roomId", roomId), Ack { ack.complete(it) })
            ack.get(5, TimeUnit.SECONDS)
            // No microphone read within half a second after the ack means capture never started.
            assertFalse("microphone read after leaving", micRead.await(500, TimeUnit.MILLISECONDS))
        }
    }

    @Test
    fun transmitFollowsTheRoomPolicyAndTheLeadersGrants() {
        RawClient(Account.register("leader")).use { leader ->
            RawClient(Account.register("singer")).use { singer ->
                val roomId = "Choir ${leader.account.id}"
                leader.emit("create-room", JSONObject().put("roomId", roomId))
                leader.emit("join-room", roomId)
                leader.await("join-response")
                singer.emit("join-room", roomId)
                // The singer joins second, so its join response carries the room state the leader
                // set up, with the leader as leaderId.
                val joined = singer.await("join-response")
                val multicast = joined.getJSONObject("multicast")
                val state = joined.getJSONObject("roomState")
                val manager = MulticastRoomManager(singer.socket, app)
                manager.joinRoom(
                    MulticastInfo(multicast.getString("multicastIp"), multicast.getInt("port"), roomId, multicast.getString("ingestHost"), multicast.getInt("ingestPort")),
                    RoomState(state.getString("mode"), state.getInt("leaderId"), emptyList()),
                    singer.account.id
                )
                try {
                    // The leader's own sender reaches the singer through the backend's relay.
                    val ack = CompletableFuture<JSONObject>()
                    leader.socket.emit("register-multicast-sender", JSONObject().put("roomId", roomId), Ack { ack.complete(it[0] as JSONObject) })
                    val sender = ack.get(5, TimeUnit.SECONDS)
                    DatagramSocket().use { udp ->
                        val packet = rtp(sender.getInt("ssrc"), ByteArray(960) { 7 })
                        // The packet is sent again on every poll, because a UDP datagram that
                        // arrives before the relay or the manager is listening is lost.
                        awaitTrue(message = "relayed packet") {
                            udp.send(DatagramPacket(packet, packet.size, loopback, sender.getInt("ingestPort")))
                            manager.getReceivedPacketCount() > 0
                        }
                    }

                    // isTransmitEnabled combines the user's microphone switch with the room
                    // policy; the steps below toggle each side in turn.
                    manager.setUserMicEnabled(true)
                    assertFalse("leader-led: only the leader talks", manager.isTransmitEnabled.value)
                    manager.requestTransmit(roomId)
                    val request = leader.await("tx-request")
                    assertEquals(singer.account.id, request.getInt("userId"))
                    leader.emit("grant-tx", JSONObject().put("roomId", roomId).put("targetUserId", singer.account.id))
                    awaitTrue(message = "granted") {
                        // Grants appear in allowedTalkers as user id strings.
                        manager.isTransmitEnabled.value && manager.roomState.value!!.allowedTalkers.contains("${singer.account.id}")
                    }
                    manager.setUserMicEnabled(false)
                    // Switching the microphone changes isTransmitEnabled at once, with no server
                    // round trip.
                    assertFalse(manager.isTransmitEnabled.value)
                    manager.setUserMicEnabled(true)
                    assertTrue(manager.isTransmitEnabled.value)
                    leader.emit("revoke-tx", JSONObject().put("roomId", roomId).put("targetUserId", singer.account.id))
                    awaitTrue(message = "revoked") { !manager.isTransmitEnabled.value }
                    leader.emit("set-room-mode", JSONObject().put("roomId", roomId).put("mode", RoomMode.OPEN_MIC.value))
                    // In open-mic mode the microphone switch alone decides, so the revoked singer
                    // transmits again.
                    awaitTrue(message = "open mic") { manager.isTransmitEnabled.value && manager.roomState.value?.mode == "open-mic" }
                } finally {
                    // Leaving runs in finally, so the room is left even when an assertion fails.
                    manager.leaveRoom()
                }
            }
        }
    }
}
