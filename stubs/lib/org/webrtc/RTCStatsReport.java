// Stand-in for org.webrtc.RTCStatsReport (WebRTC Android SDK): the served AAR needs its native
// library. The stats of a stand-in PeerConnection by id.
package org.webrtc;

import java.util.Map;

/**
 * Lacks the SDK's getTimestampUs.
 */
public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
