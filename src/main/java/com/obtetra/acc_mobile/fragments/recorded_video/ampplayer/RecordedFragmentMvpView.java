package com.obtetra.acc_mobile.fragments.recorded_video.ampplayer;

import android.graphics.RectF;
import android.net.Uri;
import android.widget.FrameLayout;

import com.obtetra.acc_mobile.commons.MvpView;
import com.obtetra.acc_mobile.exception.ErrorBundle;
import com.obtetra.acc_mobile.models.response.StreamMetaInfo;
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * View side of the recorded-video screen. Metadata loading, caching, updating and stopping each
 * report through their own success and failure callbacks.
 */
public interface RecordedFragmentMvpView extends MvpView {

    /**
     * isLayoutChange tells a layout-driven resize apart from other frame updates.
     */
    void onShouldUpdatePlayerFrame(FrameLayout.LayoutParams params, float videoWidth, float videoHeight, boolean isLayoutChange);

    void onShouldUpdatePlayerStatus(AMPPlayerStatus status);
    void onShouldUpdateTimestamp(long timestampMs);

    void onSwitch_Off_VideoAnalyticFail(ErrorBundle errorBundle);

    void onSwitch_On_VideoAnalyticFail(ErrorBundle errorBundle);

    /**
     * The in-flight Call is handed to the view along with the requested time range. The finish
     * callback passes a Call back with an id.
     */
    void onStartLoadingMetaDataSuccess(StreamMetaInfo info, Call<ResponseBody> call, long startTime, long endTime);

    void onStartLoadingMetaDataFail(ErrorBundle error);

    void onFinishLoadingMetaData(Call<ResponseBody> call, String id);

    void onCacheMetaDataSuccess(String sessionId);

    void onCacheMetaDataFail(ErrorBundle error);

    /**
     * Raw and normalized boxes come with the timestamp they belong to.
     */
    void onGetBoundingBoxesSuccess(ArrayList<RectF> boundingBoxes, ArrayList<RectF> normalizedBoundingBoxes, long timestamp);

    void onGetBoundingBoxFail(ErrorBundle error);

    /**
     * The bounding-box and player-status loops are started and paused through these callbacks.
     */
    void shouldStartBoundingBoxLoop(boolean isUpdatingCache);

    void shouldPauseBoundingBoxLoop();

    void shouldDrawBoundingBoxOnFrame();

    void onVideoAnalyticsAvailable();

    void onVideoAnalyticsUnavailable(boolean isUnauthorized, ErrorBundle error);

    void onUpdatingMetaDataCacheSuccess(StreamMetaInfo info, Call<ResponseBody> call, long startTime, long endTime);

    void onUpdatingMetaDataCacheFail(ErrorBundle errorBundle);

    void onFinishUpdatingMetaDataCache(Call<ResponseBody> call, String id);

    void onStopUpdatingMetaDataSuccess(String sessionId);

    void onStopUpdatingMetaDataFail(ErrorBundle errorBundle);

    void onStopLoadingMetaDataSuccess(String id);

    void onStopLoadingMetaDataFail(ErrorBundle errorBundle);

    void shouldStartPlayerStatusLoop();

    void shouldPausePlayerStatusLoop();

    /**
     * This is the only member that returns a value; it builds the stream Uri from an id and a
     * stream type.
     */
    Uri configureStreamUri(String streamId, int streamType);
}
