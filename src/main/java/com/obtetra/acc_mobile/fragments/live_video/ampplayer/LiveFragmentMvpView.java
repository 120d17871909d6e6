package com.obtetra.acc_mobile.fragments.live_video.ampplayer;

import android.graphics.Bitmap;
import android.graphics.RectF;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtetra.acc_mobile.commons.MvpView;
import com.obtetra.acc_mobile.commons.PTZManualControlView;
import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZContinuous;
import com.obtetra.acc_mobile.exception.AMPPlayerErrorBundle;
import com.obtetra.acc_mobile.exception.AudioErrorBundle;
import com.obtetra.acc_mobile.exception.ErrorBundle;
import com.obtetra.acc_mobile.models.response.EntityInfo;
import com.obtetra.acc_mobile.models.response.PTZControl;
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream;
import com.obtetra.libampplayer.AMPStreamProvider.StreamProvider;

import java.util.ArrayList;

/**
 * View side of the live-video screen. Most operations report back through a Success/Fail pair, and
 * each failure carries an ErrorBundle, so an implementation has to handle both halves of every
 * pair.
 */
public interface LiveFragmentMvpView extends MvpView {

    /**
     * Unlike the other members, this one asks the view for a value instead of notifying it.
     */
    float getScale();

    /**
     * The layout params arrive together with the frame's x and y scale relative to the screen.
     */
    void onShouldUpdatePlayerFrame(ConstraintLayout.LayoutParams params, float scaleX, float scaleY);

    void onImagePollUpdating(Bitmap bitmap, long timestamp);

    void onPlayerStatusUpdate(AMPPlayerStatus status);

    void onLiveStreamStartSuccess();

    void onLiveStreamStartFail(ErrorBundle error);

    void onCodecNameReceived(String codecName);

    void onStreamError(AMPStream stream, AMPPlayerErrorBundle error);

    void onAudioStreamBegin();

    void onAudioStreamEnd();

    void onAudioStreamError(AudioErrorBundle error);

    void onUpdatingStreamInprogress();

    void onUpdatingStreamCompleted();

    void onStreamProviderReady(StreamProvider provider);

    void onStreamTimeUpdate(long timestamp, long packetBuffer, long frameBuffer);

    void onMetaDataStart();

    void onMetaDataError(ErrorBundle errorBundle);

    /**
     * Both box lists arrive in a single call, so they describe the same metadata update.
     */
    void onMetaDataReceived(ArrayList<RectF> personBoxes, ArrayList<RectF> vehicleBoxes);

    /**
     * All PTZ capability arrives in one call: the presets, the tours or patterns, the movement type
     * and the pattern and lock flags. The view can set up every control from one consistent state.
     */
    void onPTZSupported(ArrayList<PTZControl> presets, ArrayList<PTZControl> toursOrPatterns, PTZManualControlView.MovementSupportType movementSupportType, boolean isPattern, boolean isLocked, boolean isLockSupported, boolean isLockedBySameUser);

    void onPTZNotSupported(ErrorBundle errorBundle);

    /**
     * Tour start and stop success have the same parameters: the tour or pattern id and whether it
     * is a pattern.
     */
    void onStartPTZTourSuccess(int tourId, boolean isPattern);

    void onStartPTZTourFail(ErrorBundle errorBundle);

    void onStopPTZTourSuccess(int tourId, boolean isPattern);

    void onStopPTZTourFail(ErrorBundle errorBundle);

    /**
     * isZooming is passed with both outcomes, so a failure can be matched to its request the same
     * way a success is.
     */
    void onContinuousMovePTZSuccess(PTZContinuous ptzContinuous, boolean isZooming);

    void onContinuousMovePTZFail(ErrorBundle errorBundle, boolean isZooming);

    void onLockPTZSuccess(String lockId);

    void onLockPTZFail(ErrorBundle errorBundle);

    void onUnlockPTZSuccess();

    void onUnlockPTZFail(ErrorBundle errorBundle);

    void onActivatePTZPresetSuccess(int presetId);

    void onActivatePTZPresetFail(ErrorBundle errorBundle);

    void onTapToFocusSuccess();

    void onTapToFocusFail(ErrorBundle errorBundle);

    void onTapToROISuccess();

    void onTapToROIFail(ErrorBundle errorBundle);

    void onAudioTalkDownEnabled(Constant.AudioContentType audioType);

    void onAudioTalkDownDisabled(ErrorBundle errorBundle);

    /**
     * An intercom in the wrong state is reported separately from a general get or start failure.
     */
    void onIntercomIncorrectState(ErrorBundle errorBundle);

    void onIntercomGetFail(ErrorBundle errorBundle);

    void onIntercomStartSuccess(boolean startStream);

    void onIntercomStartFail(ErrorBundle errorBundle);

    void onIntercomPendingSuccess();

    void onIntercomPendingFail(ErrorBundle errorBundle);

    void onIntercomEndSuccess();

    void onIntercomEndFail(ErrorBundle errorBundle);

    void onIntercomTimeout();

    void onDigitalOutputEnabled();

    void onDigitalOutputDisabled();

    void onVideoAnalyticsAvailable();

    void onVideoAnalyticsUnavailable(ErrorBundle error);

    void onTriggerDigitalOutputSuccess();

    /**
     * Both digital-output failures name the output that failed. A permission denial has its own
     * callback instead of going through the general one.
     */
    void onTriggerDigitalOutputFail(String output, ErrorBundle error);

    void onTriggerDigitalOutputFailPermissionDenied(String output, ErrorBundle error);

    void onGetDigitalOutputEntityInfoSuccess(ArrayList<EntityInfo> output);

    void onGetDigitalOutputEntityInfoFail(ErrorBundle error);
}
