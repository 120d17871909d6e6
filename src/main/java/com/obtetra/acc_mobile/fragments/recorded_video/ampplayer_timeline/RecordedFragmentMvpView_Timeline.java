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

    void onShouldUpdatePlayerFrame(FrameLayout.LayoutParams params, float scaleX, float scaleY);

    void onShouldUpdatePlayerStatus(AMPPlayerStatus status);

    /**
     * The video time comes with the packet and frame buffer sizes, and a flag that marks an
     * auto-progression update.
     */
    void onShouldUpdateTimestamp(long videoTimestamp, long packetBufferSize, long frameBufferSize, boolean isAutoProgressing);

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

    void onMetaDataReceived(ArrayList<RectF> personBoxes, ArrayList<RectF> vehicleBoxes);

    void onImagePollUpdating(Bitmap bitmap, long currentTimeMs);

    void onSnapshotUnavailable();

    /**
     * Carries whether the snapshot is aligned and the container size, along with the time it
     * belongs to.
     */
    void onUpdateSnapshot(long currentTimeMs, boolean isAligned, PointF containerSize);

    void onGetManifestError(AMPPlayerErrorBundle error);

    void onShouldUpdateStreams(StreamProvider provider);

    /**
     * Two providers are passed: the current stream provider and the next one.
     */
    void onShouldUpdateDebugInfo(StreamProvider currentProvider, StreamProvider nextProvider);

    /**
     * markerUnit comes with the timeline, so the scale it was fetched for is available next to its
     * result.
     */
    void onGetTimelineSuccess(Timeline timeline, long markerUnit);

    void onGetTimelineFail(ErrorBundle errorBundle);

    void toggleTimelineAutoProgression();

    /**
     * The time to load is given with the start and end of its window, together with the
     * milliseconds per pixel it was computed under.
     */
    void shouldLoadMoreTimelineInfo(long requestedTime, long requestedTimeMin, long requestedTimeMax, int millisecondsPerPixel);

    void onVideoAnalyticsAvailable();

    void onVideoAnalyticsUnavailable(boolean showToggle, ErrorBundle error);

    void onSwitch_Off_VideoAnalyticFail(ErrorBundle errorBundle);

    void onSwitch_On_VideoAnalyticFail(ErrorBundle errorBundle);

    void shouldUpdateTimelineInfo(Timeline timeline, Timeline.Storage storage);

    void shouldStartPlayerStatusLoop();

    void shouldPausePlayerStatusLoop();

    void shouldAnimatePausedStatus();

    void shouldAnimatePlayingStatus();
}
