// Stand-in for the org.webrtc library (its native engine cannot load on the JVM): the members the app calls.
// Offers and answers name the local tracks; a host candidate on 127.0.0.1 follows each local
// description; a remote description surfaces the tracks it names; the connection counts as connected
// once both descriptions and a remote candidate are in. No media flows and no socket is opened.
package org.webrtc;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    private static final AtomicInteger nextPort = new AtomicInteger(50000);

    private final Observer observer;
    private final Executor signalingThread;
    private final Map<MediaStreamTrack, String> localTracks = new LinkedHashMap<>();
    private final Set<String> remoteTrackIds = new HashSet<>();
    private final int port = nextPort.getAndIncrement();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile boolean remoteCandidate;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;

    PeerConnection(Observer observer, Executor signalingThread) {
        this.observer = observer;
        this.signalingThread = signalingThread;
    }

    /**
     * Registers the track only when the posted task runs, and never calls onRenegotiationNeeded,
     * which the library fires after a track is added.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        post(() -> localTracks.put(track, streamIds.isEmpty() ? "-" : streamIds.get(0)));
        return new RtpSender();
    }

    /**
     * The constraints are ignored here and in createAnswer.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, localSdp())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("No remote offer to answer");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, localSdp()));
            }
        });
    }

    /**
     * Sends no onIceGatheringChange and a single candidate, where the library reports
     * gathering-state changes as it gathers.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            localDescription = sdp;
            setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
            updateConnectionState();
        });
    }

    /**
     * Never reports onSetFailure: any text is taken as given, where the library rejects an SDP it
     * cannot parse.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            remoteDescription = sdp;
            setSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            String kind = null;
            for (String line : sdp.description.split("\r\n")) {
                if (line.startsWith("m=")) {
                    kind = line.substring(2, line.indexOf(' '));
                } else if (line.startsWith("a=msid:") && kind != null) {
                    String trackId = line.substring(line.indexOf(' ') + 1);
                    if (remoteTrackIds.add(trackId)) {
                        MediaStreamTrack track = kind.equals("video") ? new VideoTrack(trackId) : new AudioTrack(trackId);
                        observer.onAddTrack(new RtpReceiver(track), new MediaStream[0]);
                    }
                }
            }
            sdpObserver.onSetSuccess();
            updateConnectionState();
        });
    }

    /** Fails, as the engine does, while no remote description is set. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) return false;
        post(() -> {
            remoteCandidate = true;
            updateConnectionState();
        });
        return true;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public PeerConnectionState connectionState() {
        return connectionState;
    }

    /**
     * Only marks both states closed and calls no observer method, where the library closes the
     * connection and frees its native object.
     */
    public void dispose() {
        signalingState = SignalingState.CLOSED;
        connectionState = PeerConnectionState.CLOSED;
    }

    /** Runs on the signalling thread; nothing runs once the connection is closed. */
    private void post(Runnable task) {
        signalingThread.execute(() -> {
            if (signalingState != SignalingState.CLOSED) task.run();
        });
    }

    private String localSdp() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + port + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        for (Map.Entry<MediaStreamTrack, String> entry : localTracks.entrySet()) {
            sdp.append("m=").append(entry.getKey().kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:")
                .append(mid++).append("\r\na=msid:").append(entry.getValue()).append(' ').append(entry.getKey().id())
                .append("\r\na=sendrecv\r\n");
        }
        return sdp.toString();
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        observer.onSignalingChange(state);
    }

    /**
     * Jumps straight from NEW to CONNECTED and reports only the ICE state, where the library
     * passes through CHECKING and CONNECTING first.
     */
    private void updateConnectionState() {
        if (connectionState != PeerConnectionState.NEW || localDescription == null || remoteDescription == null || !remoteCandidate) return;
        connectionState = PeerConnectionState.CONNECTED;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }
}
