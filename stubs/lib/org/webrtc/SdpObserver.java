// Stand-in for org.webrtc.SdpObserver (WebRTC Android SDK): the served AAR needs its native
// library. Results of createOffer/createAnswer and setLocal/RemoteDescription.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
