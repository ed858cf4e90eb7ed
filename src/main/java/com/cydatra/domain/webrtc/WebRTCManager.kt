/*
 * Runs the WebRTC side of a group call with one connection per peer. initialize builds the
 * factory, a microphone track and, when a camera exists, a capturing camera track, and each
 * createPeerConnection adds those same tracks to a new connection. Every per-peer method silently
 * ignores an unknown id, so createPeerConnection must come first, followed by an offer, or by the
 * received offer and an answer. Per-peer state sits in several collections keyed by peer id, which
 * closePeerConnection clears together. Remote video tracks and the local audio and video switches
 * are published as StateFlows, and release tears everything down in dependency order.
 */
package com.cydatra.domain.webrtc

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * One peer connection per peer id (the peer's socket id), all sending the same local microphone
 * and camera tracks. Offers, answers and local ICE candidates go to the listener, which carries
 * them over the socket; engine callbacks arrive on WebRTC's signalling thread.
 */
class WebRTCManager(private val context: Context) {

    interface WebRTCListener {
        fun onOfferCreated(peerId: String, sdp: SessionDescription)
        fun onAnswerCreated(peerId: String, sdp: SessionDescription)
        fun onIceCandidate(peerId: String, candidate: IceCandidate)
    }

    /**
     * Null until setListener is called; offers, answers and candidates produced before then are
     * dropped.
     */
    private var listener: WebRTCListener? = null
    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /** The camera track, null when the device has no camera. */
    var localVideoTrack: VideoTrack? = null
        private set

    private val peerConnections = ConcurrentHashMap<String, PeerConnection>()
    /**
     * onAddTrack fills this on the signalling thread for any received track, audio or video, and
     * isStableConnectedWithRemoteMedia reads it.
     */
    private val peersWithRemoteMedia = ConcurrentHashMap.newKeySet<String>()
    // Candidates that arrive before the peer's remote description is set wait here, as the engine
    // rejects them until then.
    private val pendingCandidates = HashMap<String, MutableList<IceCandidate>>()
    /**
     * Holds the peers whose remote description is set. Like pendingCandidates, it is guarded by
     * the lock on pendingCandidates, because callers and the signalling thread both touch it.
     */
    private val peersWithRemoteDescription = HashSet<String>()

    private val _remoteVideoTracks = MutableStateFlow<Map<String, VideoTrack>>(emptyMap())
    /** The video track each peer sends, keyed by peer id. */
    val remoteVideoTracks: StateFlow<Map<String, VideoTrack>> = _remoteVideoTracks

    /**
     * Stays false until a camera track exists, so after initialize it is true only when a camera
     * was found.
     */
    private val _isVideoEnabled = MutableStateFlow(false)
    val isVideoEnabled: StateFlow<Boolean> = _isVideoEnabled

    private val _isAudioEnabled = MutableStateFlow(true)
    val isAudioEnabled: StateFlow<Boolean> = _isAudioEnabled

    fun setListener(listener: WebRTCListener) {
        this.listener = listener
    }

    /** Creates the factory and the local tracks; the camera starts when the device has one. */
    fun initialize() {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions()
        )
        val egl = EglBase.create().also { eglBase = it }
        val factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
            .also { factory = it }
        val audio = factory.createAudioSource(MediaConstraints()).also { audioSource = it }
        // The audio track is made before the camera check, so a device without a camera still
        // sends audio.
        localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audio)

        val enumerator = Camera2Enumerator(context)
        val names = enumerator.deviceNames
        // Prefers a front camera, then any camera. With none, initialize returns here and leaves
        // localVideoTrack null and isVideoEnabled false.
        val camera = names.firstOrNull { enumerator.isFrontFacing(it) } ?: names.firstOrNull() ?: return
        val source = factory.createVideoSource(false).also { videoSource = it }
        val helper = SurfaceTextureHelper.create("CaptureThread", egl.eglBaseContext).also { surfaceTextureHelper = it }
        videoCapturer = enumerator.createCapturer(camera, null).apply {
            initialize(helper, context.applicationContext, source.capturerObserver)
            startCapture(1280, 720, 30)
        }
        localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, source)
        _isVideoEnabled.value = true
    }

    /** False when a connection for this peer already exists (or the factory is gone). */
    fun createPeerConnection(peerId: String, username: String): Boolean {
        // A second call for the same peer keeps the existing connection and returns false, so
        // callers can tell a new peer from a repeat.
        if (peerConnections.containsKey(peerId)) return false
        val config = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        // After release the factory is null, so this returns false.
        val connection = factory?.createPeerConnection(config, PeerObserver(peerId)) ?: return false
        // Both tracks carry the same stream id, so the remote side groups them into one stream. A
        // missing camera track is simply not added.
        localAudioTrack?.let { connection.addTrack(it, listOf(STREAM_ID)) }
        localVideoTrack?.let { connection.addTrack(it, listOf(STREAM_ID)) }
        peerConnections[peerId] = connection
        Log.d(TAG, "Peer connection created for $username ($peerId)")
        return true
    }

    /** Signalling state stable, connected, and at least one track received from the peer. */
    fun isStableConnectedWithRemoteMedia(peerId: String): Boolean {
        val connection = peerConnections[peerId] ?: return false
        // All three must hold. A connected peer still waiting for an answer returns false, and so
        // does one whose tracks have not yet arrived.
        return connection.signalingState() == PeerConnection.SignalingState.STABLE &&
            connection.connectionState() == PeerConnection.PeerConnectionState.CONNECTED &&
            peerId in peersWithRemoteMedia
    }

    fun createOffer(peerId: String) {
        val connection = peerConnections[peerId] ?: return
        connection.createOffer(LocalDescriptionObserver(peerId, connection) { listener?.onOfferCreated(peerId, it) }, receiveConstraints())
    }

    fun createAnswer(peerId: String) {
        val connection = peerConnections[peerId] ?: return
        connection.createAnswer(LocalDescriptionObserver(peerId, connection) { listener?.onAnswerCreated(peerId, it) }, receiveConstraints())
    }

    fun setRemoteDescription(peerId: String, sdp: SessionDescription, onSet: (() -> Unit)? = null) {
        val connection = peerConnections[peerId] ?: return
        // Failures are only logged, and onSet is not called then.
        connection.setRemoteDescription(object : LoggingSdpObserver("set remote ${sdp.type} for $peerId") {
            override fun onSetSuccess() {
                // Marking the peer and taking its queue under one lock means each candidate either
                // lands in the queue before it is drained or sees the mark and is added directly,
                // so none is left behind.
                val queued = synchronized(pendingCandidates) {
                    peersWithRemoteDescription += peerId
                    pendingCandidates.remove(peerId)
                }
                queued?.forEach { connection.addIceCandidate(it) }
                // onSet runs only after the queued candidates have been handed to the connection.
                onSet?.invoke()
            }
        }, sdp)
    }

    fun addIceCandidate(peerId: String, candidate: IceCandidate) {
        val connection = peerConnections[peerId] ?: return
        // For example, two candidates that arrive before the offer is set are queued and later
        // added in arrival order by the success handler of setRemoteDescription.
        synchronized(pendingCandidates) {
            if (peerId !in peersWithRemoteDescription) {
                pendingCandidates.getOrPut(peerId) { mutableListOf() } += candidate
                return
            }
        }
        connection.addIceCandidate(candidate)
    }

    fun closePeerConnection(peerId: String) {
        // Harmless for an unknown peer. Every per-peer collection is cleared, so a later
        // connection with the same id starts fresh.
        peerConnections.remove(peerId)?.dispose()
        peersWithRemoteMedia -= peerId
        synchronized(pendingCandidates) {
            peersWithRemoteDescription -= peerId
            pendingCandidates.remove(peerId)
        }
        // Dropping the entry tells collectors to stop using the disposed connection's video track.
        _remoteVideoTracks.update { it - peerId }
    }

    fun setLocalAudioEnabled(enabled: Boolean) {
        localAudioTrack?.setEnabled(enabled)
        _isAudioEnabled.value = enabled
    }

    /** Switches the camera track on or off; without a camera there is nothing to switch. */
    fun toggleVideo() {
        val track = localVideoTrack ?: return
        // Flips the published state: when it was true the track turns off, and when it was false
        // the track turns on.
        val enabled = !_isVideoEnabled.value
        track.setEnabled(enabled)
        _isVideoEnabled.value = enabled
    }

    /** Closes every connection and frees the media; safe to call more than once. */
    fun release() {
        // Connections close first, while the factory that made them still exists. The keys are
        // copied because closing removes entries.
        peerConnections.keys.toList().forEach(::closePeerConnection)
        videoCapturer?.run {
            // stopCapture can throw InterruptedException, and dispose must still run.
            runCatching { stopCapture() }
            dispose()
        }
        videoCapturer = null
        localVideoTrack?.dispose()
        localVideoTrack = null
        videoSource?.dispose()
        videoSource = null
        // The helper and the tracks go before the factory, and the EGL context goes last, because
        // the codecs and the helper were built on it.
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        localAudioTrack?.dispose()
        localAudioTrack = null
        audioSource?.dispose()
        audioSource = null
        factory?.dispose()
        factory = null
        eglBase?.release()
        eglBase = null
        _isVideoEnabled.value = false
    }

    /** Asks for the peer's audio and video even when this side has no camera to send. */
    private fun receiveConstraints() = MediaConstraints().apply {
        // The mandatory flags keep audio and video receive sections in the offer even when no
        // local camera track was added.
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
    }

    /**
     * Hands a created offer or answer to the listener first, so it goes out before the ICE
     * candidates that setting it as the local description produces, then sets it.
     */
    private inner class LocalDescriptionObserver(
        private val peerId: String,
        private val connection: PeerConnection,
        private val onCreated: (SessionDescription) -> Unit,
    ) : LoggingSdpObserver("create local description for $peerId") {
        override fun onCreateSuccess(sdp: SessionDescription) {
            onCreated(sdp)
            connection.setLocalDescription(LoggingSdpObserver("set local ${sdp.type} for $peerId"), sdp)
        }
    }

    /**
     * Base observer: every callback does nothing except the two failure logs, which are tagged
     * with the action text, and subclasses override only the success they need.
     */
    private open class LoggingSdpObserver(private val action: String) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) {
            Log.e(TAG, "Failed to $action: $error")
        }
        override fun onSetFailure(error: String) {
            Log.e(TAG, "Failed to $action: $error")
        }
    }

    private inner class PeerObserver(private val peerId: String) : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            listener?.onIceCandidate(peerId, candidate)
        }

        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
            // Any track, audio included, marks the peer as sending media. Only a video track
            // enters the flow, and a later video track from the same peer replaces the earlier one
            // in the map.
            peersWithRemoteMedia += peerId
            val track = receiver.track() as? VideoTrack ?: return
            _remoteVideoTracks.update { it + (peerId to track) }
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState) {
            Log.d(TAG, "Signalling state of $peerId: $newState")
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            Log.d(TAG, "ICE connection state of $peerId: $newState")
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(dataChannel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    private companion object {
        const val TAG = "WebRTCManager"
        const val STREAM_ID = "local-stream"
        const val AUDIO_TRACK_ID = "local-audio"
        const val VIDEO_TRACK_ID = "local-video"
    }
}
