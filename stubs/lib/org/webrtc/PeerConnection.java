// Stand-in for org.webrtc.PeerConnection (WebRTC Android SDK): the served AAR needs its native
// library, and no served build has RTCConfiguration.disableIpv6.
//
// Data channels only, no media. The SDP offer/answer exchange runs for real (descriptions are
// built, stored and checked against the signalling state); ICE gathering yields one mDNS host
// candidate. There is no network transport: once the remote description completes the exchange,
// the connection becomes CONNECTED and its channels OPEN only if the relay hook
// DataChannel.relay is set (see DataChannel); without it ICE stays CHECKING, as with an
// unreachable peer. Observer callbacks run on the connection's own signalling thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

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

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(Collections.unmodifiableList(urls), username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public boolean disableIpv6;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signaling");
        t.setDaemon(true);
        return t;
    });
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final String iceUfrag = UUID.randomUUID().toString().substring(0, 8);
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private IceCandidate localCandidate;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean negotiationNeeded;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (signalingState == SignalingState.CLOSED) {
            throw new IllegalStateException("PeerConnection is closed.");
        }
        DataChannel channel = new DataChannel(label, init);
        dataChannels.add(channel);
        if (isConnected()) {
            // the SCTP association already exists: a new channel opens without renegotiation
            signalingThread.execute(channel::open);
        } else if (localDescription == null && !negotiationNeeded) {
            negotiationNeeded = true;
            signalingThread.execute(observer::onRenegotiationNeeded);
        }
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.OFFER, buildSdp("actpass"))));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + signalingState);
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp("active")));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            SignalingState next;
            synchronized (this) {
                next = nextState(sdp.type, true);
                if (next == null) {
                    sdpObserver.onSetFailure("SetLocalDescription: " + sdp.type + " in state " + signalingState);
                    return;
                }
                localDescription = sdp;
                negotiationNeeded = false;
            }
            changeSignalingState(next);
            sdpObserver.onSetSuccess();
            gatherCandidates();
            connectIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            SignalingState next;
            synchronized (this) {
                next = nextState(sdp.type, false);
                // Only checks that the SDP text begins with "v=0", whereas the SDK parses the
                // whole description and rejects a malformed one with onSetFailure.
                if (next == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
                    sdpObserver.onSetFailure("SetRemoteDescription: " + sdp.type + " in state " + signalingState);
                    return;
                }
                remoteDescription = sdp;
            }
            changeSignalingState(next);
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || candidate == null) {
            return false;
        }
        // Stores the candidate without parsing its sdp line, while the SDK returns false for a
        // candidate line it cannot parse.
        remoteCandidates.add(candidate);
        return true;
    }

    /**
     * Candidate stats ("local-candidate", "remote-candidate": candidateType, address, port) and,
     * once connected, the nominated "candidate-pair" of the local and the first remote candidate
     * (no remoteCandidateId when the peer sent no candidates).
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        synchronized (this) {
            if (localCandidate != null) {
                stats.put("L1", candidateStats("local-candidate", "L1", localCandidate));
            }
            for (int i = 0; i < remoteCandidates.size(); i++) {
                String id = "R" + (i + 1);
                stats.put(id, candidateStats("remote-candidate", id, remoteCandidates.get(i)));
            }
            if (iceConnectionState == IceConnectionState.CONNECTED && localCandidate != null) {
                Map<String, Object> pair = new HashMap<>();
                pair.put("localCandidateId", "L1");
                if (!remoteCandidates.isEmpty()) {
                    pair.put("remoteCandidateId", "R1");
                }
                pair.put("nominated", Boolean.TRUE);
                pair.put("state", "succeeded");
                stats.put("CP1", new RTCStats("candidate-pair", "CP1", pair));
            }
        }
        signalingThread.execute(() -> callback.onStatsDelivered(new RTCStatsReport(stats)));
    }

    /** From "candidate:<foundation> <component> <protocol> <priority> <address> <port> typ <type> ...". */
    private static RTCStats candidateStats(String type, String id, IceCandidate candidate) {
        String[] f = candidate.sdp.split(" ");
        Map<String, Object> members = new HashMap<>();
        if (f.length > 7) {
            members.put("protocol", f[2]);
            members.put("address", f[4]);
            members.put("port", Integer.valueOf(f[5]));
            members.put("candidateType", f[7]);
        }
        return new RTCStats(type, id, members);
    }

    public void close() {
        List<DataChannel> channels;
        synchronized (this) {
            if (signalingState == SignalingState.CLOSED) {
                return;
            }
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
            channels = new ArrayList<>(dataChannels);
        }
        for (DataChannel channel : channels) {
            try {
                channel.close();
            } catch (IllegalStateException disposed) {
                // already disposed by its owner
            }
        }
    }

    public void dispose() {
        close();
        signalingThread.shutdown();
    }

    private synchronized boolean isConnected() {
        return iceConnectionState == IceConnectionState.CONNECTED;
    }

    /** The signalling state after applying a description, or null when it is not allowed. */
    private SignalingState nextState(SessionDescription.Type type, boolean local) {
        switch (signalingState) {
            case STABLE:
                return type == SessionDescription.Type.OFFER
                        ? (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER) : null;
            case HAVE_LOCAL_OFFER:
                if (local) return type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : null;
                return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE
                        : type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_REMOTE_PRANSWER : null;
            case HAVE_REMOTE_OFFER:
                if (!local) return type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : null;
                return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE
                        : type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_LOCAL_PRANSWER : null;
            // Unlike the SDK, which follows JSEP and accepts another remote PRANSWER here, only
            // the final remote ANSWER is allowed in this state.
            case HAVE_REMOTE_PRANSWER:
                return !local && type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : null;
            // Unlike the SDK, which accepts another local PRANSWER here, only the final local
            // ANSWER is allowed in this state.
            case HAVE_LOCAL_PRANSWER:
                return local && type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : null;
            default:
                return null;
        }
    }

    private void changeSignalingState(SignalingState next) {
        synchronized (this) {
            if (signalingState == next) {
                return;
            }
            signalingState = next;
        }
        observer.onSignalingChange(next);
    }

    private void gatherCandidates() {
        synchronized (this) {
            if (iceGatheringState != IceGatheringState.NEW) {
                return;
            }
            iceGatheringState = IceGatheringState.GATHERING;
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // one host candidate, named by mDNS as browsers do (IPv4/IPv6 alike, so disableIpv6 drops none)
        IceCandidate candidate = new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 " + UUID.randomUUID() + ".local 9 typ host generation 0 ufrag " + iceUfrag);
        synchronized (this) {
            localCandidate = candidate;
        }
        observer.onIceCandidate(candidate);
        synchronized (this) {
            iceGatheringState = IceGatheringState.COMPLETE;
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void connectIfReady() {
        boolean checking = false;
        List<DataChannel> channels = null;
        synchronized (this) {
            if (localDescription == null || remoteDescription == null || signalingState != SignalingState.STABLE
                    || iceConnectionState == IceConnectionState.CONNECTED || iceConnectionState == IceConnectionState.CLOSED) {
                return;
            }
            if (iceConnectionState == IceConnectionState.NEW) {
                iceConnectionState = IceConnectionState.CHECKING;
                checking = true;
            }
            if (DataChannel.relay != null) {
                iceConnectionState = IceConnectionState.CONNECTED;
                channels = new ArrayList<>(dataChannels);
            }
        }
        if (checking) {
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
        }
        if (channels == null) {
            return;
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onIceConnectionReceivingChange(true);
        for (DataChannel channel : channels) {
            channel.open();
        }
    }

    /**
     * The description carries no a=fingerprint line, which the SDK's DTLS descriptions always
     * have. Each call also draws a new ice-pwd while keeping the same ice-ufrag, whereas the SDK
     * keeps both fixed until an ICE restart.
     */
    private String buildSdp(String setup) {
        return "v=0\r\n"
                + "o=- " + Math.abs(UUID.randomUUID().getMostSignificantBits()) + " 2 IN IP4 0.0.0.0\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE 0\r\n"
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:" + iceUfrag + "\r\n"
                + "a=ice-pwd:" + UUID.randomUUID().toString().replace("-", "") + "\r\n"
                + "a=setup:" + setup + "\r\n"
                + "a=mid:0\r\n"
                + "a=sctp-port:5000\r\n";
    }
}
