/*
 * Event pairing a Camera with a flag for whether audio is supported, both fixed at construction
 * and read through the two getters.
 */
package com.obtetra.acc_mobile.data.events.notification;

import com.obtetra.acc_mobile.data.objects.Camera;

public class AudioSupportEvent {
    private Camera mCamera;
    private boolean isAudioSupported;


    public AudioSupportEvent(Camera camera, boolean isAudioSupported) {
        this.isAudioSupported = isAudioSupported;
        this.mCamera = camera;
    }


    public boolean isAudioSupported() {
        return isAudioSupported;
    }

    public Camera getmCamera() {
        return mCamera;
    }
}
