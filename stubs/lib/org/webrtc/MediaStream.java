// Stand-in for org.webrtc.MediaStream (WebRTC Android SDK): the served AAR needs its native
// library. Only the type appears in PeerConnection.Observer; the data-channel-only stand-in never
// raises onAddStream/onAddTrack.
package org.webrtc;

/**
 * Lacks the SDK's id and track lists.
 */
public class MediaStream {
}
