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
    void onShouldUpdatePlayerFrame(FrameLayout.LayoutParams params, float scaleX, float scaleY, boolean isLayoutChange);

    void onShouldUpdatePlayerStatus(AMPPlayerStatus status);
    void onShouldUpdateTimestamp(long timestampMs);

    void onSwitch_Off_VideoAnalyticFail(ErrorBundle errorBundle);

    void onSwitch_On_VideoAnalyticFail(ErrorBundle errorBundle);

    /**
     * The in-flight Call is handed to the view along with the requested time range. The finish
     * callback passes a Call back with a message.
     */
    void onStartLoadingMetaDataSuccess(StreamMetaInfo info, Call<ResponseBody> call, long startTime, long endTime);

    void onStartLoadingMetaDataFail(ErrorBundle error);

    void onFinishLoadingMetaData(Call<ResponseBody> call, String message);

    void onCacheMetaDataSuccess(String message);

    void onCacheMetaDataFail(ErrorBundle error);

    /**
     * Person and vehicle boxes come with the time they were requested for.
     */
    void onGetBoundingBoxesSuccess(ArrayList<RectF> personBoundingBoxes, ArrayList<RectF> vehicleBoundingBoxes, long requestTime);

    void onGetBoundingBoxFail(ErrorBundle error);

    /**
     * The bounding-box and player-status loops are started and paused through these callbacks.
     */
    void shouldStartBoundingBoxLoop(boolean loadMetaData);

    void shouldPauseBoundingBoxLoop();

    void shouldDrawBoundingBoxOnFrame();

    void onVideoAnalyticsAvailable();

    void onVideoAnalyticsUnavailable(boolean shouldShowToggle, ErrorBundle error);

    void onUpdatingMetaDataCacheSuccess(StreamMetaInfo info, Call<ResponseBody> call, long startTime, long endTime);

    void onUpdatingMetaDataCacheFail(ErrorBundle errorBundle);

    void onFinishUpdatingMetaDataCache(Call<ResponseBody> call, String message);

    void onStopUpdatingMetaDataSuccess(String message);

    void onStopUpdatingMetaDataFail(ErrorBundle errorBundle);

    void onStopLoadingMetaDataSuccess(String message);

    void onStopLoadingMetaDataFail(ErrorBundle errorBundle);

    void shouldStartPlayerStatusLoop();

    void shouldPausePlayerStatusLoop();

    /**
     * This is the only member that returns a value; it builds the stream Uri from a base URL and a
     * player id.
     */
    Uri configureStreamUri(String baseUrl, int playerId);
}
