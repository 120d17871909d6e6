// Stand-in for org.webrtc.MediaConstraints (WebRTC Android SDK): the served AAR needs its native
// library. The project passes an empty set to createOffer/createAnswer.
package org.webrtc;

/**
 * Lacks the SDK's mandatory and optional lists.
 */
public class MediaConstraints {
}
