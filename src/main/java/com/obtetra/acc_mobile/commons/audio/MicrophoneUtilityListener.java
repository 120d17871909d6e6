/*
 * Two no-argument callbacks for the start and end of holding a microphone button.
 */
package com.obtetra.acc_mobile.commons.audio;

public interface MicrophoneUtilityListener {
    public void holdingMicrophoneButtonBegan();
    public void holdingMicrophoneButtonEnded();
}
