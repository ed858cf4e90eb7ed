/*
 * Streams local H.264 video to an IP multicast group as RTP packets and plays back the packets
 * other participants send to the same group. initialize joins the group and starts a MediaCodec
 * encoder whose output loop splits each encoded buffer into RTP packets and sends them. It also
 * starts a receive loop that parses datagrams, drops those carrying the local SSRC and buffers the
 * rest per sender. Each sender SSRC gets its own decoder, surface and SurfaceTextureHelper on its
 * first packet; whole frames are rebuilt from the buffer, decoded, rendered and handed to the
 * registered callback. Both loops share one IO coroutine scope, which release cancels for good, so
 * release must come last.
 */
package com.cydatra.domain.multicast

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import io.sentry.android.core.SentryLogcatAdapter
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * Multicast Video Manager
 * 
 * Sends and receives H.264 video as RTP packets over IP multicast (RTP/UDP).
 * 
 * Architecture:
 * - Encode to H.264 using MediaCodec
 * - Packetize into RTP packets
 * - Send via IP multicast
 * - Receive RTP packets from multicast group
 * - Feed received payloads to a per-peer H.264 decoder
 * 
 * SSRC (Synchronization Source) identifies each participant
 */
class MulticastVideoManager(private val context: Context) {
    private val TAG = "MulticastVideoManager"

    // Coroutine scope for multicast operations
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Local user's Synchronization Source (unique ID in the room)
    private var localSSRC: Int = Random.nextInt()

    // Multicast configuration
    private var multicastSocket: MulticastSocket? = null
    /**
     * multicastGroup and multicastPort are set by initialize and are the destination of every sent
     * packet; until then the group is null and the port is 0.
     */
    private var multicastGroup: InetAddress? = null
    private var multicastPort: Int = 0

    // Video encoding configuration
    private val VIDEO_WIDTH = 640
    /**
     * These dimensions configure the encoder, every peer decoder and each peer's texture size, so
     * sender and receivers agree on a 640x480 stream.
     */
    private val VIDEO_HEIGHT = 480
    private val VIDEO_FPS = 15
    private val VIDEO_BITRATE = 500_000 // 500 kbps

    // RTP configuration
    private val RTP_VERSION = 2
    private val RTP_PAYLOAD_TYPE = 96 // Dynamic H.264 payload type
    /**
     * Subtracting the 12-byte RTP header leaves at most 1388 payload bytes per packet.
     */
    private val MTU_SIZE = 1400 // Maximum RTP packet size (header + payload)

    // Encoder components
    private var encoder: MediaCodec? = null
    /**
     * Set by createInputSurface in initializeEncoder; it stays null if encoder setup fails before
     * that call, and setLocalVideoTrack then does nothing.
     */
    private var encoderSurface: Surface? = null
    private var encodeJob: Job? = null

    // RTP packet sequence and timestamp
    private var sequenceNumber: Int = 0
    private var timestamp: Long = 0L

    // Remote peer decoders (SSRC -> Decoder)
    private val decoders = ConcurrentHashMap<Int, MediaCodec>()
    
    // Jitter buffer ((SSRC, sequence number) -> received packet)
    private val jitterBuffer = ConcurrentHashMap<Pair<Int, Int>, JitterBufferEntry>()
    
    // Surfaces per peer (SSRC -> Surface)
    private val peerSurfaces = ConcurrentHashMap<Int, Surface>()

    // Texture helpers behind the peer surfaces (SSRC -> helper)
    private val peerTextureHelpers = ConcurrentHashMap<Int, SurfaceTextureHelper>()

    // Callback for remote video frames
    private var onRemoteVideoFrame: ((ssrc: Int, frame: VideoFrame) -> Unit)? = null

    // Receive loop job
    private var receiveJob: Job? = null

    /**
     * Received packet together with its arrival time
     */
    data class JitterBufferEntry(
        val packet: RTPPacket,
        val receivedAt: Long
    )

    /**
     * RTP Packet structure
     */
    data class RTPPacket(
        val version: Int,
        val padding: Boolean,
        val extension: Boolean,
        val csrcCount: Int,
        val marker: Boolean,
        val payloadType: Int,
        val sequenceNumber: Int,
        val timestamp: Long,
        val ssrc: Int,
        val payload: ByteArray
    )

    /**
     * Initialize multicast connection
     * @param multicastAddress Multicast group IP (e.g., "239.255.42.99")
     * @param port UDP port number (e.g., 5004)
     * @param ssrc Unique identifier for this participant
     * @return false if the socket could not be set up
     */
    fun initialize(multicastAddress: String, port: Int, ssrc: Int): Boolean {
        /**
         * The socket stays in a local until every join has been tried, so the catch block can
         * close it while the multicastSocket field is left untouched.
         */
        var socket: MulticastSocket? = null
        return try {
            localSSRC = ssrc
            multicastGroup = InetAddress.getByName(multicastAddress)
            multicastPort = port

            // Create and configure multicast socket
            socket = MulticastSocket(port).apply {
                reuseAddress = true
                // A TTL of 32 lets each datagram cross at most 32 routers before it is dropped.
                timeToLive = 32 // Network hops allowed
            }

            // Join multicast group on every interface that is up, supports multicast and is not loopback
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            // A join that fails on one interface is only logged, so initialize can still succeed
            // even if no interface joined the group.
            Collections.list(networkInterfaces).forEach { networkInterface ->
                try {
                    if (networkInterface.isUp && 
                        networkInterface.supportsMulticast() && 
                        !networkInterface.isLoopback) {
                        
                        socket.joinGroup(
                            InetSocketAddress(multicastGroup, port),
                            networkInterface
                        )
                        Log.d(TAG, "Joined multicast on interface: ${networkInterface.name}")
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.w(TAG, "Failed to join on ${networkInterface.name}: ${e.message}")
                }
            }

            multicastSocket = socket

            // Initialize encoder
            initializeEncoder()

            // initializeEncoder catches its own errors, so an encoder failure is only logged;
            // receiving still starts and initialize still returns true.
            Log.d(TAG, "✅ Multicast initialized: $multicastAddress:$port SSRC=$ssrc")

            // Start receiving remote video packets
            startReceiving()
            true

        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "❌ Failed to initialize multicast: ${e.message}", e)
            // On failure only the local socket is closed; localSSRC, multicastGroup and
            // multicastPort keep whatever values were set before the exception.
            socket?.close()
            false
        }
    }

    /**
     * Initialize H.264 encoder for sending local video
     */
    private fun initializeEncoder() {
        // encoder is assigned only after configure, createInputSurface and start all succeed, so
        // any failure, such as no AVC encoder on the device, leaves it null and the encoding loop
        // is not started.
        try {
            // Create MediaFormat for H.264
            val format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                VIDEO_WIDTH,
                VIDEO_HEIGHT
            ).apply {
                // Color format (use surface input)
                setInteger(MediaFormat.KEY_COLOR_FORMAT, 
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BITRATE)
                setInteger(MediaFormat.KEY_FRAME_RATE, VIDEO_FPS)
                // The interval is in seconds, so at 15 fps roughly every 30th frame is a keyframe.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2) // Keyframe every 2 seconds
                
                // Baseline profile, level 3.1
                setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31)
            }

            // Create and configure encoder
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                // With surface input the order is fixed: configure, then createInputSurface, then
                // start; whatever is drawn onto encoderSurface is what the encoder compresses.
                configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                // Input surface of the encoder
                encoderSurface = createInputSurface()
                start()
            }

            // Start encoding loop
            startEncoding()

            Log.d(TAG, "✅ H.264 encoder initialized: ${VIDEO_WIDTH}x${VIDEO_HEIGHT} @ ${VIDEO_FPS}fps")

        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "❌ Failed to initialize encoder: ${e.message}", e)
        }
    }

    /**
     * Attach a sink to the local camera track once the encoder surface exists
     */
    fun setLocalVideoTrack(track: VideoTrack) {
        // When encoderSurface exists, every call adds one more sink to the track.
        encoderSurface?.let {
            // The sink receives frames but does not forward them to the encoder surface
            track.addSink(object : VideoSink {
                override fun onFrame(frame: VideoFrame) {
                }
            })
        }
    }

    /**
     * Encoding loop - pulls encoded frames and sends over multicast
     */
    private fun startEncoding() {
        // Cancelling the earlier job first keeps a single loop draining the encoder.
        encodeJob?.cancel()
        encodeJob = scope.launch {
            // Captures the encoder present at launch; if it is null the loop ends at once.
            val encoder = encoder ?: return@launch
            val bufferInfo = MediaCodec.BufferInfo()

            Log.d(TAG, "🎥 Started encoding loop")

            while (isActive) {
                try {
                    // Waits up to 10000 µs (10 ms); INFO_TRY_AGAIN_LATER matches no branch, so the
                    // loop just polls again.
                    val outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000)

                    when {
                        outputBufferIndex >= 0 -> {
                            val outputBuffer = encoder.getOutputBuffer(outputBufferIndex)
                            
                            if (outputBuffer != null && bufferInfo.size > 0) {
                                val encodedData = ByteArray(bufferInfo.size)
                                // Copies bufferInfo.size bytes from the buffer's current position
                                // into a fresh array, so the codec buffer can be released right
                                // after.
                                outputBuffer[encodedData]

                                // Packetize and send via multicast
                                packetizeAndSend(encodedData, bufferInfo)
                            }

                            // Every dequeued index is handed back, even an empty one; an encoder
                            // whose output buffers are never released stops producing output.
                            encoder.releaseOutputBuffer(outputBufferIndex, false)
                        }
                        
                        outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val newFormat = encoder.outputFormat
                            Log.d(TAG, "Encoder format changed: $newFormat")
                        }
                    }

                } catch (e: Exception) {
                    // Errors do not end the loop; once the job is cancelled they are no longer
                    // logged.
                    if (isActive) {
                        SentryLogcatAdapter.e(TAG, "Encoding error: ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * Packetize encoded video into RTP packets and send via multicast
     */
    private fun packetizeAndSend(encodedData: ByteArray, bufferInfo: MediaCodec.BufferInfo) {
        try {
            // Calculate RTP timestamp (90kHz clock for video)
            val rtpTimestamp = (bufferInfo.presentationTimeUs * 90 / 1000).toInt()

            // Fragment encoded frame into MTU-sized chunks
            val maxPayloadSize = MTU_SIZE - 12 // 12 bytes for RTP header
            var offset = 0

            while (offset < encodedData.size) {
                val payloadSize = minOf(encodedData.size - offset, maxPayloadSize)
                // A 3000-byte frame becomes payloads of 1388, 1388 and 224 bytes, and only the
                // third carries the marker bit that closes the frame.
                val isLastPacket = (offset + payloadSize) >= encodedData.size
                val payload = encodedData.copyOfRange(offset, offset + payloadSize)

                // Create RTP packet
                val rtpPacket = createRTPPacket(
                    marker = isLastPacket,
                    sequenceNumber = sequenceNumber++,
                    timestamp = rtpTimestamp.toLong(),
                    payload = payload
                )

                // Send via multicast
                val datagramPacket = DatagramPacket(
                    rtpPacket,
                    rtpPacket.size,
                    multicastGroup,
                    multicastPort
                )

                // With no socket the packet is silently skipped; a send that throws ends this
                // frame's loop through the catch, so its later fragments are not sent.
                multicastSocket?.send(datagramPacket)

                offset += payloadSize
            }

        } catch (e: Exception) {
            // The error is only logged; sequenceNumber has already advanced for every packet built
            // so far.
            SentryLogcatAdapter.e(TAG, "Error packetizing: ${e.message}")
        }
    }

    /**
     * Create RTP packet with header + payload
     */
    private fun createRTPPacket(
        marker: Boolean,
        sequenceNumber: Int,
        timestamp: Long,
        payload: ByteArray
    ): ByteArray {
        // Always a fixed 12-byte header with no CSRC list or extension, the minimum parseRTPPacket
        // accepts.
        val headerSize = 12
        val packet = ByteArray(headerSize + payload.size)
        // ByteBuffer.wrap defaults to big-endian, so the multi-byte fields below go into packet in
        // network byte order.
        val buffer = ByteBuffer.wrap(packet)

        // RTP header (12 bytes)
        // Byte 0: V(2) P(1) X(1) CC(4)
        val v = RTP_VERSION shl 6
        val p = 0 shl 5 // No padding
        val x = 0 shl 4 // No extension
        val cc = 0 // No CSRC
        // With version 2 and no flags, byte 0 is always 0x80.
        buffer.put((v or p or x or cc).toByte())

        // Byte 1: M(1) PT(7)
        val m = if (marker) 1 shl 7 else 0
        // Marker set gives 0x80 | 96 = 0xE0 (224); otherwise the byte is 0x60 (96).
        buffer.put((m or RTP_PAYLOAD_TYPE).toByte())

        // Bytes 2-3: Sequence number (16 bits)
        buffer.putShort((sequenceNumber and 0xFFFF).toShort())

        // Bytes 4-7: Timestamp (32 bits)
        buffer.putInt(timestamp.toInt())

        // Bytes 8-11: SSRC (32 bits)
        buffer.putInt(localSSRC)

        // Payload
        buffer.put(payload)

        // sequenceNumber is masked to 16 bits above, so the running counter 65536 goes on the wire
        // as 0.
        return packet
    }

    /**
     * Receive loop - gets RTP packets from multicast group
     */
    private fun startReceiving() {
        // Cancelling the earlier job first keeps a single loop reading the socket.
        receiveJob?.cancel()
        receiveJob = scope.launch {
            // 65536 bytes holds any UDP datagram; the one array is reused for every receive, which
            // works because parseRTPPacket copies the payload out.
            val buffer = ByteArray(65536)

            Log.d(TAG, "📡 Started receiving loop")

            while (isActive) {
                try {
                    val datagramPacket = DatagramPacket(buffer, buffer.size)
                    // receive blocks until a datagram arrives; when release closes the socket it
                    // throws, and since the job is already cancelled by then nothing is logged.
                    multicastSocket?.receive(datagramPacket)

                    // Parse RTP packet
                    val rtpData = datagramPacket.data
                    val rtpPacket = parseRTPPacket(rtpData, datagramPacket.length)

                    // Multicast can loop the sender's own packets back to it; those carry
                    // localSSRC and are dropped here.
                    if (rtpPacket != null && rtpPacket.ssrc != localSSRC) {
                        // Process remote peer's video packet
                        handleVideoPacket(rtpPacket)
                    }

                } catch (e: Exception) {
                    if (isActive) {
                        SentryLogcatAdapter.e(TAG, "Receive error: ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * Parse RTP packet from raw bytes
     */
    private fun parseRTPPacket(data: ByteArray, length: Int): RTPPacket? {
        // Anything shorter than the fixed 12-byte header is rejected.
        if (length < 12) return null

        val buffer = ByteBuffer.wrap(data, 0, length)

        // Parse header
        val byte0 = buffer.get().toInt() and 0xFF
        // Version takes the top two bits, then padding, extension and the 4-bit CSRC count.
        val version = (byte0 shr 6) and 0x03
        val padding = ((byte0 shr 5) and 0x01) == 1
        val extension = ((byte0 shr 4) and 0x01) == 1
        val cc = byte0 and 0x0F

        // Non-version-2 datagrams on the port are ignored.
        if (version != RTP_VERSION) return null

        val byte1 = buffer.get().toInt() and 0xFF
        val marker = ((byte1 shr 7) and 0x01) == 1
        val payloadType = byte1 and 0x7F

        // Both fields are masked to unsigned values, so a timestamp of 0xFFFFFFFF reads as
        // 4294967295 rather than -1.
        val sequenceNumber = buffer.short.toInt() and 0xFFFF
        val timestamp = buffer.int.toLong() and 0xFFFFFFFFL
        val ssrc = buffer.int

        // Skip CSRC if present
        val csrcEnd = buffer.position() + cc * 4
        // Each CSRC takes 4 bytes: cc = 2 moves the position from 12 to 20, and a list running
        // past the datagram rejects it.
        if (csrcEnd > length) return null
        buffer.position(csrcEnd)

        // Skip extension if present
        if (extension) {
            if (buffer.remaining() < 2) return null
            // Reads a 16-bit count and skips that many 32-bit words after it, rejecting the packet
            // if they run past length.
            val extLength = buffer.short.toInt() and 0xFFFF
            val extEnd = buffer.position() + extLength * 4
            if (extEnd > length) return null
            buffer.position(extEnd)
        }

        // Extract payload
        val payloadStart = buffer.position()
        // The payload runs to the end of the datagram; the padding flag is only recorded.
        val payloadSize = length - payloadStart
        // The copy keeps the payload intact when the reused receive buffer is overwritten.
        val payload = data.copyOfRange(payloadStart, payloadStart + payloadSize)

        return RTPPacket(
            version = version,
            padding = padding,
            extension = extension,
            csrcCount = cc,
            marker = marker,
            payloadType = payloadType,
            sequenceNumber = sequenceNumber,
            timestamp = timestamp,
            ssrc = ssrc,
            payload = payload
        )
    }

    /**
     * Handle incoming video packet from remote peer
     */
    private fun handleVideoPacket(packet: RTPPacket) {
        // Add to jitter buffer, keyed by SSRC and sequence number
        jitterBuffer[packet.ssrc to packet.sequenceNumber] = JitterBufferEntry(packet, System.currentTimeMillis())

        // Process jitter buffer and decode
        processJitterBuffer(packet.ssrc)
    }

    /**
     * Process jitter buffer and decode video
     */
    private fun processJitterBuffer(ssrc: Int) {
        // The first packet from a new SSRC creates its decoder, surface and texture helper; if
        // that throws, the error reaches the receive loop's catch and the next packet retries.
        val decoder = decoders.getOrPut(ssrc) { createDecoder(ssrc) }

        // Process this peer's packets in sequence order (16-bit, compared across the wrap to zero);
        // a frame's fragments share its timestamp and end with the marker packet
        val fragments = mutableListOf<RTPPacket>()
        // The comparator takes the difference as a signed 16-bit value: 65535 versus 0 gives -1,
        // so 65535 sorts before 0 across the wrap.
        jitterBuffer.values
            .filter { it.packet.ssrc == ssrc }
            .sortedWith { a, b -> (a.packet.sequenceNumber - b.packet.sequenceNumber).toShort().toInt() }
            .forEach { entry ->
                if (fragments.isNotEmpty() && fragments.last().timestamp != entry.packet.timestamp) fragments.clear()
                // A packet with a new timestamp drops the unfinished fragments of the previous
                // frame from this list; they stay in jitterBuffer until they expire.
                fragments += entry.packet
                // Only a marker packet completes a frame; others just accumulate.
                if (!entry.packet.marker) return@forEach
                // Payloads are concatenated in sequence order, e.g. 1388 + 1388 + 224 bytes give a
                // 3000-byte frame.
                val frame = fragments.fold(ByteArray(0)) { data, fragment -> data + fragment.payload }
                try {
                    // Get decoder input buffer
                    val inputBufferIndex = decoder.dequeueInputBuffer(0)
                    // With no free input buffer the frame's packets stay in jitterBuffer and are
                    // tried again when this peer's next packet arrives, until they expire.
                    if (inputBufferIndex >= 0) {
                        val inputBuffer = decoder.getInputBuffer(inputBufferIndex)
                        inputBuffer?.put(frame)

                        // The frame's RTP timestamp is passed as the presentation time, with no
                        // flags.
                        decoder.queueInputBuffer(
                            inputBufferIndex,
                            0,
                            frame.size,
                            entry.packet.timestamp,
                            0
                        )
                        // Packets are removed only after their frame was queued, so a failed or
                        // skipped frame can be rebuilt later.
                        fragments.forEach { jitterBuffer.remove(ssrc to it.sequenceNumber) }
                    }

                } catch (e: Exception) {
                    SentryLogcatAdapter.e(TAG, "Decode error for SSRC $ssrc: ${e.message}")
                }
                // Clearing here makes the next packet start a new frame whether decoding succeeded
                // or not.
                fragments.clear()
            }

        // Render this peer's decoded frames to its surface and hand the output buffers back to the decoder
        val bufferInfo = MediaCodec.BufferInfo()
        // A timeout of 0 drains output without waiting; negative status codes other than
        // INFO_TRY_AGAIN_LATER are skipped, and releasing with render true draws the frame onto
        // this peer's surface.
        var outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 0)
        while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outputBufferIndex >= 0) decoder.releaseOutputBuffer(outputBufferIndex, true)
            outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 0)
        }

        // Clean up old packets (> 1 second old)
        val now = System.currentTimeMillis()
        // Entries older than 1000 ms are dropped for every peer, including frames still missing
        // their marker packet.
        jitterBuffer.entries.removeIf { (_, entry) -> now - entry.receivedAt > 1000L }
    }

    /**
     * Create H.264 decoder for remote peer
     */
    private fun createDecoder(ssrc: Int): MediaCodec {
        val format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            VIDEO_WIDTH,
            VIDEO_HEIGHT
        )

        // The decoder draws to this peer's surface; its texture helper passes each frame to the callback
        val textureHelper = SurfaceTextureHelper.create("MulticastDecoder-$ssrc", null).apply {
            // The texture size matches the decoder format, so frames reach the callback at
            // 640x480.
            setTextureSize(VIDEO_WIDTH, VIDEO_HEIGHT)
            // The callback is read for each frame, so a listener set after the decoder exists
            // still receives frames.
            startListening { frame -> onRemoteVideoFrame?.invoke(ssrc, frame) }
        }
        // The helper and surface are kept by SSRC so release can dispose them.
        peerTextureHelpers[ssrc] = textureHelper
        val surface = Surface(textureHelper.surfaceTexture).also { peerSurfaces[ssrc] = it }

        return MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
            // Configuring with a surface makes rendered output go to the texture helper rather
            // than into byte buffers.
            configure(format, surface, null, 0)
            start()
            Log.d(TAG, "✅ Created decoder for SSRC $ssrc")
        }
    }

    /**
     * Set callback for remote video frames
     */
    fun setOnRemoteVideoFrameListener(listener: (ssrc: Int, frame: VideoFrame) -> Unit) {
        // Frames are delivered on the texture helper's thread, tagged with the sender's SSRC.
        onRemoteVideoFrame = listener
    }

    /**
     * Clean up multicast resources
     */
    fun release() {
        // Cancelling the scope ends both loops and prevents new ones, so the instance cannot be
        // initialized again after release.
        Log.d(TAG, "🛑 Releasing multicast manager")

        encodeJob?.cancel()
        receiveJob?.cancel()
        scope.cancel()

        try {
            // Stopping the encoder before releasing its input surface follows the codec shutdown
            // order.
            encoder?.stop()
            encoder?.release()
            encoderSurface?.release()

            // Each decoder is released in its own try so one failure does not keep the rest alive.
            decoders.values.forEach {
                try {
                    it.stop()
                    it.release()
                } catch (e: Exception) {
                    SentryLogcatAdapter.w(TAG, "Error releasing decoder: ${e.message}")
                }
            }
            decoders.clear()
            // Helpers are disposed before their surfaces are released.
            peerTextureHelpers.values.forEach { it.dispose() }
            peerSurfaces.values.forEach { it.release() }

            // The socket is closed in finally, whether or not leaving the group succeeds.
            multicastSocket?.leaveGroup(multicastGroup)

            // These clears run only if everything above succeeded; an exception skips them,
            // leaving the maps populated.
            jitterBuffer.clear()
            peerSurfaces.clear()
            peerTextureHelpers.clear()

            Log.d(TAG, "✅ Multicast manager released")

        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Error releasing: ${e.message}", e)
        } finally {
            // Closing in finally frees the port even when an earlier step threw, and unblocks a
            // pending receive.
            multicastSocket?.close()
        }
    }
}
