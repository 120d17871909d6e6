/*
 * Lets an implementer receive level-meter state and answer whether the microphone is muted.
 */
package com.obtetra.acc_mobile.commons.audio;

public interface AudioRecordListener {
  public void updateLevelMeter(LevelMeterState state);

  public boolean isMicMuted();
}
