// Stand-in for org.webrtc.SessionDescription (WebRTC Android SDK): the served AAR needs its native
// library. One SDP blob with its type.
package org.webrtc;

public class SessionDescription {
    /**
     * Lacks the SDK's ROLLBACK type.
     */
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase();
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
