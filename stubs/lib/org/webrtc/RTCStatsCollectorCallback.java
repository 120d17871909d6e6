// Stand-in for org.webrtc.RTCStatsCollectorCallback (WebRTC Android SDK): the served AAR needs its
// native library. Receives PeerConnection.getStats results.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
