package com.obtetra.acc_mobile.fragments.recorded_video.ampplayer_timeline;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.FrameLayout;

import com.obtetra.acc_mobile.commons.MvpView;
import com.obtetra.acc_mobile.data.objects.Timeline.Timeline;
import com.obtetra.acc_mobile.exception.AMPPlayerErrorBundle;
import com.obtetra.acc_mobile.exception.AudioErrorBundle;
import com.obtetra.acc_mobile.exception.ErrorBundle;
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream;
import com.obtetra.libampplayer.AMPStreamProvider.StreamProvider;

import java.util.ArrayList;

/**
 * View side of the recorded-video screen with a timeline. It adds full screen, auto-progression,
 * snapshots and timeline loading on top of the player callbacks.
 */
public interface RecordedFragmentMvpView_Timeline extends MvpView {

    void onFullScreenOff();

    void onFullScreenOn();

    void onAutoProgressionEnteringRecordedDataAtTime(long timestampMs);

    void onShouldUpdatePlayerFrame(FrameLayout.LayoutParams params, float videoWidth, float videoHeight);

    void onShouldUpdatePlayerStatus(AMPPlayerStatus status);

    /**
     * The current time comes with the visible start and end, so position and range update
     * together. The full-screen flag is passed as well.
     */
    void onShouldUpdateTimestamp(long currentTime, long startTimeMs, long endTimeMs, boolean isFullScreen);

    void onCodecNameReceived(String codecName);

    void onStreamError(AMPStream stream, AMPPlayerErrorBundle error);

    void onAudioStreamBegin();

    void onAudioStreamEnd();

    void onAudioStreamError(AudioErrorBundle error);

    void onUpdatingStreamInprogress();

    void onUpdatingStreamCompleted();

    void shouldStartAutoProgression();

    void shouldStopAutoProgression();

    void onMetaDataStart();

    void onMetaDataError(ErrorBundle errorBundle);

    void onMetaDataReceived(ArrayList<RectF> boundingBoxes, ArrayList<RectF> newBoundingBoxes);

    void onImagePollUpdating(Bitmap bitmap, long currentTimeMs);

    void onSnapshotUnavailable();

    /**
     * Carries whether the snapshot is aligned and a screen ratio, along with the time it belongs
     * to.
     */
    void onUpdateSnapshot(long currentTimeMs, boolean isAligned, PointF screenRatio);

    void onGetManifestError(AMPPlayerErrorBundle error);

    void onShouldUpdateStreams(StreamProvider provider);

    /**
     * Two providers are passed: the stream provider and a separate health provider.
     */
    void onShouldUpdateDebugInfo(StreamProvider provider, StreamProvider healthProvider);

    /**
     * requestDuration comes with the timeline, so the time the fetch took is available next to its
     * result.
     */
    void onGetTimelineSuccess(Timeline timeline, long requestDuration);

    void onGetTimelineFail(ErrorBundle errorBundle);

    void toggleTimelineAutoProgression();

    /**
     * The window to load is given as start and end, together with the progression rate and current
     * mode it was computed under.
     */
    void shouldLoadMoreTimelineInfo(long startTime, long endTime, long progressionRate, int currentMode);

    void onVideoAnalyticsAvailable();

    void onVideoAnalyticsUnavailable(boolean isUnauthorized, ErrorBundle error);

    void onSwitch_Off_VideoAnalyticFail(ErrorBundle errorBundle);

    void onSwitch_On_VideoAnalyticFail(ErrorBundle errorBundle);

    void shouldUpdateTimelineInfo(Timeline timeline, Timeline.Storage storage);

    void shouldStartPlayerStatusLoop();

    void shouldPausePlayerStatusLoop();

    void shouldAnimatePausedStatus();

    void shouldAnimatePlayingStatus();
}
