/*
 * Callbacks that RecordedVideoUtilityView sends its button clicks and seek bar events to;
 * onPlayButtonClick and onPauseButtonClick share one button, picked by whether the view is in play
 * state.
 */
package com.obtetra.acc_mobile.commons.stream;

import android.view.View;
import android.widget.SeekBar;

public interface RecordedVideoUtilityViewListener {
    void onPlayButtonClick(View view);
    void onPauseButtonClick(View view);
    void onReplayButtonClick(View view);
    void onLeftUtilButtonClick(View view);
    void onRightUtilButtonClick(View view);
    void onVideoAnalyticButtonClick(View view);

    void onProgressChanged(int progress, boolean fromUser);
    void onStartTrackingTouch(SeekBar seekBar);
    void onStopTrackingTouch(SeekBar seekBar);
}
