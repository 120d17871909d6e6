package com.obtetra.acc_mobile.commons;

import com.obtetra.acc_mobile.exception.ErrorBundle;

/**
 * Implemented by any utility view to be notified about the button clicks inside the LiveStreamUtilityView
 */

public interface LiveStreamUtilityViewListener {

  /**
   * PTZ panel events
   */
  void onDefaultZoomButtonClicked();
  /**
   * isOn carries the button's new toggle state.
   */
  void onPTZTourButtonClicked(boolean isOn);
  void onPTZLockButtonClicked(boolean isOn);
  void onPTZManualButtonClicked(boolean isOn);
  void onPTZPresetButtonClicked(boolean isOn);

  /**
   * Began/Ended pairs bracket a press-and-hold, and every Began should be followed by its matching
   * Ended.
   */
  void onHoldingZoomInButtonBegan();
  void onHoldingZoomInButtonEnded();
  void onHoldingZoomOutButtonBegan();
  void onHoldingZoomOutButtonEnded();

  /**
   * Intercom panel events
   */
  void onIntercomAnswerClicked();
  void onIntercomEndClicked();
  void onIntercomMicClicked();
  void onIntercomTimerEnded();

  /**
   * Microphone Panel Events
   */
  void onHoldingMicrophoneButtonBegan();
  void onHoldingMicrophoneButtonEnded();

  /**
   * General Panel Events
   */
  void onError(ErrorBundle error);
}
