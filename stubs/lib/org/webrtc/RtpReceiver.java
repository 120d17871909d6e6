// Stand-in for org.webrtc.RtpReceiver (WebRTC Android SDK): the served AAR needs its native
// library. Only the type appears in PeerConnection.Observer.onAddTrack, which the stand-in never
// raises (it carries no media tracks).
package org.webrtc;

/**
 * Lacks the SDK's id() and track().
 */
public class RtpReceiver {
}
