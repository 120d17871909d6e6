/*
 * Plays recorded video from a camera and overlays analytics bounding boxes. initPlayer requests an
 * MPD manifest through AMPPlayerWrapper. On success the listener stores the manifest and its
 * HDSMDisplayInfo; on a 5xx or non-HTTP failure it builds a local manifest from the snapshot size
 * and the image-quality setting instead. Zoom, pan, play and reload calls use that display info to
 * pick one background stream immediately and a debounced set of tiles, adding and removing player
 * streams by difference. In parallel, newline-delimited JSON metadata is read on a single-thread
 * executor and passed to the view one line at a time. cacheMetaData stores those payloads in 100
 * ms buckets bounded by mMetaDataCacheStartTime and mMetaDataCacheEndTime, and
 * getBoundingBoxWithTime reads them back.
 */
package com.obtetra.acc_mobile.fragments.recorded_video.ampplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.Size;
import android.util.SizeF;
import android.view.Display;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.obtetra.acc_mobile.commons.BasePresenter;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.data.objects.BoundingBoxes;
import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.exception.AMPPlayerErrorBundle;
import com.obtetra.acc_mobile.exception.ApiErrorBundle;
import com.obtetra.acc_mobile.exception.ErrorBundle;
import com.obtetra.acc_mobile.exception.RestApiErrorBundle;
import com.obtetra.acc_mobile.models.response.CameraInfo;
import com.obtetra.acc_mobile.models.response.StreamMetaInfo;
import com.obtetra.acc_mobile.networks.rest.ObtetraService;
import com.obtetra.acc_mobile.player.AMPPlayerWrapper;
import com.obtetra.acc_mobile.player.HDSMDisplayInfo;
import com.obtetra.acc_mobile.player.TiledStream;
import com.obtetra.acc_mobile.player.TiledStreamManifest;
import com.obtetra.acc_mobile.utils.Util;
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus;
import com.obtetra.libampplayer.AMPEntity.AMPRotation;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream;
import com.obtetra.libampplayer.AMPPlayerMode;
import com.obtetra.libampplayer.AMPPlayerView.AMPPlayerView;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Most fields are declared at the end of the class and initialised in the constructor, so the
 * constructor must run before any method that touches the cache, handler or executor.
 */
public class RecordedFragmentPresenter extends BasePresenter<RecordedFragmentMvpView> {

    /**
     * UNKNOWN lasts until switch_On_videoAnalytic or switch_Off_videoAnalytic sets it, and
     * checkVideoAnalyticsCapability re-derives the camera capability only while it is UNKNOWN.
     */
    private enum AnalyticsToggleState{
        UNKNOWN,
        ON,
        OFF
    }
        /**
         * Prefix of the message sent through onFinishUpdatingMetaDataCache when the requested
         * range needs no fetch.
         */
        private static String UPDATE_META_DATA_COMPLETE_MESSAGE = "Update metadata cache completed: ";

    /**
     * Built from mManifest in the listener, and read by both swapping methods and
     * updateVideoFrame. handleBackgroundStreamSwapping dereferences it, so it must be set before
     * playStream, handleStreamMatrixChanged or a locally constructed reload.
     */
    private HDSMDisplayInfo mDisplayInfo;
    /**
     * Holds either the server manifest or the locally built one. retryStream and onUpdateStream
     * modify it only in the local case.
     */
    private TiledStreamManifest mManifest;
    private AMPPlayerWrapper mPlayer;
    /**
     * Pixel size of the default display, taken in initPlayer. It is the container for video
     * scaling and is passed to tile selection.
     */
    private Point mScreenSize;
    /**
     * Last metadata whose boxes were sent to the view. getBoundingBoxWithTime compares against it
     * to skip redraws, and initPlayer and switch_Off_videoAnalytic null it so the next lookup
     * draws again.
     */
    private StreamMetaInfo mStreamMetaInfo;
    /**
     * Id of the background stream now in the player; null means none. The next swap then neither
     * stops nor removes anything and treats any id as new.
     */
    private String mCurrentBackgroundStream;
    /**
     * Kept so the next handleTiledStreamSwapping call can cancel the still-pending previous swap
     * through removeCallbacks.
     */
    private Runnable mTiledStreamSwappingRunnable;

    /**
     * True when the device reports at least one 64-bit ABI. It gates only the tile swap in
     * handleStreamMatrixChanged.
     */
    private boolean isTileSwappingSupported;

    /**
     * Set when the listener falls back to a locally built manifest. It selects whether a reload
     * re-adds streams from the existing display info or requests the MPD again.
     */
    private boolean mShouldConstructManifest = false;

    public RecordedFragmentPresenter(){
        super();
        mGson = new Gson();
        isLoadingMetaData = false;
        isVideoAnalyticEnabledInCamera = false;
        mAnalyticsToggleState = AnalyticsToggleState.UNKNOWN;
        // The capacity of 1000 only pre-sizes the map; nothing in this class limits or removes
        // entries.
        mMetaDataCache = new HashMap<>(METADATA_CACHE_CAPACITY);
        // Both bounds at zero mean metadata was never loaded. startUpdatingMetaDataCache then
        // refuses, and switch_On_videoAnalytic reports a starting time.
        mMetaDataCacheStartTime = 0L;
        mMetaDataCacheEndTime = 0L;
        mPlayerTime = 0L;
        mPreviousRequestedTime = 0L;

        mCurrentTiles = new HashSet<>();
        // The no-argument Handler binds to the Looper of the constructing thread, so the presenter
        // must be created on a thread that has one. Delayed tile swaps are posted to that thread.
        mHandler = new Handler();

        isTileSwappingSupported = Build.SUPPORTED_64_BIT_ABIS.length > 0;

        // A single worker runs metadata load and update runnables in order. A second request
        // therefore waits until the first one's stream ends, fails or is cancelled.
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    /**
     * context is cast to Activity, so it must be one. The listener captures baseUrl, snapshotSize
     * and density for a possible local manifest. The manifest result arrives later through the
     * listener, so stream swaps must wait for it.
     */
    public void initPlayer(Context context, String baseUrl, DateTime startTime, Point snapshotSize, AMPPlayerView playerView)
    {
        mStreamMetaInfo = null;
        mScreenSize = getScreenSize((Activity)context);

        float density = context.getResources().getDisplayMetrics().density;

        AMPPlayerWrapper.Listener listener = configureAMPPlayerListener(baseUrl, snapshotSize, density);

        mPlayer = new AMPPlayerWrapper(playerView, listener, AMPPlayerMode.PLAYBACK);

        // The MPD URL appends "&t=", "&t_min=", "&t_max=" and "&format=mpd" to baseUrl with '&',
        // so baseUrl is expected to already carry a query string.
        String uri = configureMpdUrl(baseUrl, startTime.getMillis());
        mPlayer.getStreamMpd(context, uri, startTime.getMillis());
    }

    /**
     * Called on zoom or pan. Passing true adds new streams with requestedTimestamp, so their
     * frames line up with the current time. The background swap happens at once, while the tile
     * swap is debounced and also needs isTileSwappingSupported.
     */
    public void handleStreamMatrixChanged(float scale, RectF previewFrameRect, PointF currentOffset, long requestedTimestamp, boolean isPaused) {


        handleBackgroundStreamSwapping(previewFrameRect, scale, requestedTimestamp, isPaused, true);
        if(isTileSwappingSupported) {
            handleTiledStreamSwapping(previewFrameRect, currentOffset, scale, requestedTimestamp, isPaused, true);
        }
    }

    public void loadStreamAtNewLocation(RectF contentFrame, PointF currentOffset, float currentScale, String baseUrl, long timestamp, boolean pause)
    {
        // Removing every pending callback also drops a scheduled tile swap. A swap thread that has
        // already started blocks on mTilesLock until the clearing below is done.
        mHandler.removeCallbacksAndMessages(null);
        // Forgetting the background id makes the next swap re-add it instead of stopping a stream
        // that removeAllStreams is about to remove.
        mCurrentBackgroundStream = null;
        synchronized (mTilesLock) {
            mCurrentTiles.clear();
            mPlayer.pauseAllStreams();
            mPlayer.removeAllStreams();
        }

        // With a local manifest there is no MPD to fetch, so streams are rebuilt from the existing
        // display info without frame syncing. Otherwise the MPD is requested again at the new
        // timestamp and the listener rebuilds the display info.
        if(mShouldConstructManifest) {
            handleBackgroundStreamSwapping(contentFrame, currentScale, timestamp, pause, false);
            handleTiledStreamSwapping(contentFrame, currentOffset, currentScale, timestamp, pause, false);
        } else {

            Context context = getMvpView().getContext();
            String uri = configureMpdUrl(baseUrl, timestamp);
            mPlayer.getStreamMpd(context, uri, timestamp);
        }
    }

    /**
     * In local-manifest mode with an attached view, the TILE_TERTIARY_DEFAULT stream gets a fresh
     * URI, and the display info and draw order are refreshed. The wrapper's manifest cache is then
     * cleared before the normal reload runs.
     */
    public void retryStream(RectF previewFrameRect, PointF currentOffset, float currentScale, String baseUrl, long timestamp, boolean pause){
        if(mShouldConstructManifest) {
            RecordedFragmentMvpView view = getMvpView();
            if(view != null) {
                mManifest.updateStreamUri("TILE_TERTIARY_DEFAULT", view.configureStreamUri(null, 2));
                mDisplayInfo.update(mManifest);
                mPlayer.setDrawOrder(mDisplayInfo.getDrawOrder());
            }
        }

        if(mPlayer != null) {
            mPlayer.clearManifestCache();
        }

        loadStreamAtNewLocation(previewFrameRect, currentOffset, currentScale, baseUrl, timestamp, pause);
    }

    /**
     * Starts streams for the current view without frame syncing (null start). Tile streams still
     * follow the one-second debounce.
     */
    public void playStream(RectF previewFrameRect, PointF currentOffset, float currentScale, String baseUrl, long timestamp, boolean isPaused)
    {
        handleBackgroundStreamSwapping(previewFrameRect, currentScale, timestamp, isPaused, false);
        handleTiledStreamSwapping(previewFrameRect, currentOffset, currentScale, timestamp, isPaused, false);
    }

    /**
     * Null-safe before initPlayer. resumeAllStreams and the getters below assume mPlayer exists.
     */
    public void pauseAllStreams()
    {
        if(mPlayer != null)
            mPlayer.pauseAllStreams();
    }

    public void resumeAllStreams()
    {
        mPlayer.resumeAllStreams();
    }

    /**
     * Same teardown as loadStreamAtNewLocation without pausing or reloading. The player stays
     * alive so a later reload can reuse it.
     */
    public void stopStream() {
        mHandler.removeCallbacksAndMessages(null);
        mCurrentBackgroundStream = null;
        synchronized (mTilesLock) {
            mCurrentTiles.clear();

            if(mPlayer != null)
                   mPlayer.removeAllStreams();
        }
    }

    /**
     * Returns the wrapper's current playback position as a boxed Long.
     */
    public Long getTimestamp() {
        return mPlayer.getPlayerTime();
    }

    public Long getElapsed() {
        return mPlayer.getElapsed();
    }

    public AMPPlayerStatus getPlayerStatus() {
        return mPlayer.getStatus();
    }

    /**
     * The first call, in UNKNOWN state, derives the camera capability, then offers analytics only
     * if the app setting is on and the camera is not fisheye. Later calls use the user's toggle
     * instead of the app setting and do not re-derive the camera flag. The boolean sent with each
     * "unavailable" callback is false for fisheye cameras or missing camera info, and true when a
     * setting or toggle disabled analytics.
     */
    public void checkVideoAnalyticsCapability(Camera mCamera, boolean isVideoAnalyticsEnable_InAppSetting)
    {
        if(null == mCamera || null == mCamera.getCameraInfo())
        {
            getMvpView().onVideoAnalyticsUnavailable(false, new ApiErrorBundle(null, "Video analytics disabled: Camera or cameraInfo is null"));
        }
        else {
            if( AnalyticsToggleState.UNKNOWN == mAnalyticsToggleState ) {
                //this is the initial check
                CameraInfo cameraInfo = mCamera.getCameraInfo();

                // Either source enables analytics. For example, a disabled analytics flag with one
                // VideoAnalytic link still yields true.
                isVideoAnalyticEnabledInCamera = ( cameraInfo.getAnalyticsInfoMap().isAnalyticsEnable() ||
                        ( 0 != cameraInfo.getLinkInfoMap().getVideoAnalytic().size() ) );            

                if( isVideoAnalyticEnabledInCamera )
                {
                    if(isVideoAnalyticsEnable_InAppSetting && !mCamera.isFishEye() )
                    {
                        if (getMvpView() != null ) getMvpView().onVideoAnalyticsAvailable();
                    }
                    else
                    {
                        String message = "Video analytics disabled: turn off in app setting";
                        // Fisheye overrides the message even when the app setting is also off, and
                        // it sends false as the first argument.
                        if(mCamera.isFishEye())
                        {
                            message = "Video analytics disabled: not supported on fisheye";
                        }
                        if (getMvpView() != null )  getMvpView().onVideoAnalyticsUnavailable(!mCamera.isFishEye(), new ApiErrorBundle(null, message));
                    }
                }
                else
                {
                    getMvpView().onVideoAnalyticsUnavailable(false, new ApiErrorBundle(null, "Video analytics disabled: not enable in camera"));
                } 
            }
            else
            {
                // Only the toggle state and fisheye are checked here. A camera found incapable on
                // the first call can still be reported available if the toggle is ON.
                if(AnalyticsToggleState.ON == mAnalyticsToggleState && !mCamera.isFishEye() )
                {
                    getMvpView().onVideoAnalyticsAvailable();
                }
                else
                {
                    String message = "Video analytics disabled: turn off by user";
                    if(mCamera.isFishEye())
                    {
                        message = "Video analytics disabled: not supported on fisheye";
                    }
                    if (getMvpView() != null ) getMvpView().onVideoAnalyticsUnavailable(!mCamera.isFishEye(), new ApiErrorBundle(null, message));
                }
            }
        }
    }

    /**
     * The toggle is set to ON even when the camera lacks analytics. isStartingTime is true only
     * when both cache bounds are zero, meaning nothing has been loaded.
     */
    public void switch_On_videoAnalytic()
    {
        mAnalyticsToggleState = AnalyticsToggleState.ON;

        if( isVideoAnalyticEnabledInCamera )
        {
            boolean isStartingTime = ( 0L == mMetaDataCacheStartTime && 0L == mMetaDataCacheEndTime );
            getMvpView().shouldStartBoundingBoxLoop( isStartingTime );
        }
        else
        {
            getMvpView().onSwitch_On_VideoAnalyticFail(new ApiErrorBundle(null, "Switch on video analytic fail: Video analytic not enable by either user or in the camera"));
        }
    }

    /**
     * Nulling mStreamMetaInfo makes switching back on redraw the next matching payload, even one
     * equal to the last one shown.
     */
    public void switch_Off_videoAnalytic()
    {
        this.mAnalyticsToggleState = AnalyticsToggleState.OFF;

        if( isVideoAnalyticEnabledInCamera )
        {
            getMvpView().shouldPauseBoundingBoxLoop();
            mStreamMetaInfo = null;

        }
        else
        {
            getMvpView().onSwitch_Off_VideoAnalyticFail(new ApiErrorBundle(null, "Switch off video analytic fail: Video analytic never started"));
        }
    }

    /**
     * Checks run in order: an authenticated site with a token, then the service, then the
     * already-loading flag, then camera capability, and the first failure is reported. On success
     * the cache bounds are set to the requested range before the request and reading start on the
     * executor.
     */
    public void startLoadingMetaData(final Site mSelectedSite, final String cameraId, long startTimeStamp, long endTimeStamp, ObtetraService obtetraService)
    {
        if(null == mSelectedSite || mSelectedSite.getSessionToken() == null ||
                !(Site.SiteStatus.AUTHENTICATED == mSelectedSite.getStatus() || Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == mSelectedSite.getStatus()) )
        {
            getMvpView().onStartLoadingMetaDataFail(new ApiErrorBundle(null, "Site not connected"));
        }
        else if( null == obtetraService || !isVideoAnalyticEnabledInCamera || isLoadingMetaData)
        {
            if(null == obtetraService)
            {
                getMvpView().onStartLoadingMetaDataFail(new ApiErrorBundle(null, "Failed to start meta-data stream: ObtetraService is null"));
            }
            else if(isLoadingMetaData)
            {
                getMvpView().onStartLoadingMetaDataFail(new ApiErrorBundle(null, "Failed to start meta-data stream: Already started"));
            }
            else
            {
                getMvpView().onStartLoadingMetaDataFail(new ApiErrorBundle(null, "Failed to start meta-data stream: Video analytics is disabled"));
            }
        }
        else
        {
            mMetaDataCacheStartTime = startTimeStamp;
            mMetaDataCacheEndTime = endTimeStamp;

            String sessionToken = mSelectedSite.getSessionToken();
            String timestamp = Util.getMediaTimeStamp(mMetaDataCacheStartTime);

            // The request starts at startTimeStamp, formatted by Util.getMediaTimeStamp. The same
            // Call is handed to the view with each payload so the view can cancel it.
            final Call<ResponseBody> streamMetaData = obtetraService.getStreamMetaData(sessionToken, cameraId, "meta", "json", timestamp);

            // execute() blocks the executor thread while the body is read line by line. Each line
            // is parsed and sent to the view immediately, so delivery follows the server's pace.
            // The loop ends when the body ends or the call is cancelled, and cancellation lands in
            // the catch block.
            final Runnable load = ()-> {
                InputStream inputStream = null;
                try {
                    // The flag is set when the runnable starts, not when it is queued. It is
                    // cleared after a normal end or in the catch block.
                    isLoadingMetaData = true;
                    StreamMetaInfo streamingMetaInfo = null;

                    Response<ResponseBody> response = streamMetaData.execute();
                    inputStream =  response.body().byteStream();
                    BufferedReader buff = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    StringBuilder responseString = new StringBuilder();

                    while ((line = buff.readLine()) != null) {
                        responseString.append(line);
                        responseString.append("\n");
                        // Each line must be one complete JSON object. A malformed line throws, and
                        // the catch block ends the whole load with a failure callback.
                        streamingMetaInfo = mGson.fromJson(line, StreamMetaInfo.class);
                        if(this.isViewAttached()) {
                            getMvpView().onStartLoadingMetaDataSuccess(streamingMetaInfo, streamMetaData, startTimeStamp, endTimeStamp);
                        }
                    }
                    inputStream.close();

                    isLoadingMetaData = false;

                    // The cache end becomes the timestamp of the last payload actually received.
                    // If the stream stops early, the end reflects data on hand rather than the
                    // requested end.
                    if( streamingMetaInfo != null) {
                        if(this.isViewAttached()) {
                            mMetaDataCacheEndTime = Util.getDateTimeFromMediaTime(streamingMetaInfo.getTimeStamp()).getMillis();
                            getMvpView().onFinishLoadingMetaData(streamMetaData, "Finish loading metadata: reached endtime, time:\n" + mMetaDataCacheEndTime + ", start: " + startTimeStamp + ", end: " + mMetaDataCacheEndTime + ", diff = " + String.valueOf(mMetaDataCacheEndTime - startTimeStamp) +  "\nCacheStart: " + mMetaDataCacheStartTime + ", CacheEnd: " + mMetaDataCacheEndTime  + ", diff = " + String.valueOf(mMetaDataCacheEndTime - mMetaDataCacheStartTime));
                        }
                    }
                }
                catch (Exception e){
                    // A failure to close is reported on its own, before the general failure below.
                    if(inputStream!=null) {
                        try {
                            inputStream.close();
                        }
                        catch (IOException ioe){
                            if(this.isViewAttached()) {
                                getMvpView().onStartLoadingMetaDataFail(new ApiErrorBundle(ioe, "Failed to close metadata input stream: " + ioe.getLocalizedMessage()));
                            }
                        }
                    }

                    isLoadingMetaData = false;


                    if(this.isViewAttached()) {
                        // -1 is passed as the code because no HTTP status is available on this
                        // path.
                        getMvpView().onStartLoadingMetaDataFail(new RestApiErrorBundle("Failed to stream metadata: " + e.getLocalizedMessage(), -1));
                    }
                }
            };

            mExecutorService.execute(load);
        }

    }

    /**
     * Does nothing unless a view is attached. A null payload or timestamp and a payload without
     * boxes are each reported as failures. A payload past endTimeStamp ends the run with a finish
     * callback chosen by updateMetaData. Any other payload is stored under its 100 ms bucket
     * unless that bucket is already filled.
     */
    public void cacheMetaData(StreamMetaInfo streamingMetaInfo, Call<ResponseBody> streamMetaData, boolean updateMetaData, long startTimeStamp, long endTimeStamp)
    {
        if(this.isViewAttached()) {
            if (null != streamingMetaInfo && streamingMetaInfo.getTimeStamp() != null) {

                if (null != streamingMetaInfo.getBoxes()) {
                    long timeStamp = Util.getDateTimeFromMediaTime(streamingMetaInfo.getTimeStamp()).getMillis();
                    // Integer division groups payloads into 100 ms buckets. For example, 12345 ms
                    // gives key "123", and any payload from 12300 to 12399 ms shares it.
                    long adjustedTimeStamp = timeStamp / BOUNDING_BOX_CACHE_KEY_ADJUSTMENT_MS;
                    String key = String.valueOf(adjustedTimeStamp);
                    String tsTxt = String.valueOf(timeStamp);

                    // Whole seconds are compared, so payloads in endTimeStamp's last second are
                    // still cached. For example, with an end of 5999 ms, a payload at 5500 ms is
                    // cached (5 vs 5) and one at 6000 ms finishes (6 > 5).
                    if (timeStamp / 1000 > endTimeStamp / 1000) {
                        //our request has returned past the endTimeStamp
                        if (!updateMetaData) {
                            getMvpView().onFinishLoadingMetaData(streamMetaData, "Finish loading metadata: reached endtime, time:\n" + tsTxt + ", start: " + startTimeStamp + ", end: " + endTimeStamp + ", diff = " + String.valueOf(endTimeStamp - startTimeStamp) +  "\nCacheStart: " + mMetaDataCacheStartTime + ", CacheEnd: " + mMetaDataCacheEndTime  + ", diff = " + String.valueOf(mMetaDataCacheEndTime - mMetaDataCacheStartTime));
                        } else {
                            getMvpView().onFinishUpdatingMetaDataCache(streamMetaData, "Finish updating metadata: reached endtime, time:\n" + tsTxt + ", start: " + startTimeStamp + ", end: " + endTimeStamp + ", diff = " + String.valueOf(endTimeStamp - startTimeStamp) +  "\nCacheStart: " + mMetaDataCacheStartTime + ", CacheEnd: " + mMetaDataCacheEndTime  + ", diff = " + String.valueOf(mMetaDataCacheEndTime - mMetaDataCacheStartTime));
                        }
                    } else {
                        //skip payloads that are already cached
                        if (null == mMetaDataCache.get(key)) {
                            //check to see if this is the startTime

                            if (startTimeStamp < timeStamp)
                            {
                                mMetaDataCache.put(key, streamingMetaInfo);
                                getMvpView().onCacheMetaDataSuccess("MetaData cached added. Key: " + adjustedTimeStamp + ", metadata start time: " + startTimeStamp + ", endtime: " + endTimeStamp + ", remains: " + String.valueOf(endTimeStamp - timeStamp));

                            } else {
                                //payloads at or before the requested start are keyed at the start time
                                String k = String.valueOf((startTimeStamp - 0L) / BOUNDING_BOX_CACHE_KEY_ADJUSTMENT_MS);
                                mMetaDataCache.put(k, streamingMetaInfo);

                                getMvpView().onCacheMetaDataSuccess("MetaData cached added. Key: " + k + ", metadata start time: " + startTimeStamp + ", endtime: " + endTimeStamp + ", (First cache entry)");

                            }
                        } else {
                            // Rejected duplicates are reported to the view as failures and leave
                            // the cache unchanged.
                            getMvpView().onCacheMetaDataFail(new ApiErrorBundle(null, "Failed to cache metaData: duplicate payload"));
                        }
                    }
                } else {
                    //Would only happens with keep-alive payload
                    getMvpView().onCacheMetaDataFail(new ApiErrorBundle(null, "Failed to cache metaData: Keep alive payload"));
                }
            } else {
                getMvpView().onCacheMetaDataFail(new ApiErrorBundle(null, "Failed to cache metaData: StreamMetaInfo is null"));
            }
        }
    }

    public void getBoundingBoxWithTime(long requestTimeStamp)
    {
        // The drawing-delay offset is subtracted before bucketing. With the current zero offset,
        // the request time is used unchanged.
        final long delayedAjustments = requestTimeStamp - BOUNDING_BOX_DRAWING_DELAY_OFFSET_MS;
        long adjustedTimeStamp = delayedAjustments / BOUNDING_BOX_CACHE_KEY_ADJUSTMENT_MS;
        String key = String.valueOf(adjustedTimeStamp);

        // The exact bucket, the next one and the previous one are tried in that order. For
        // example, 12345 ms tries "123", "124", then "122", so a payload up to about 200 ms away
        // can match.
        String[] keySet = new String[3];
        keySet[0] = key;
        keySet[1] = String.valueOf(adjustedTimeStamp + 1);
        keySet[2] = String.valueOf(adjustedTimeStamp - 1);

        StreamMetaInfo e = null;
        for(String k : keySet)//also look at the neighbouring keys
        {
            e = mMetaDataCache.get(k);
            if(e != null)
                break;
        }
        if(null != e)
        {

            // skip if these boxes were already drawn
            if(mStreamMetaInfo == null || !mStreamMetaInfo.equals(e)) {
                mStreamMetaInfo = e;
                // BoundingBoxes splits the payload's boxes into person and vehicle lists using the
                // payload's rotate value.
                BoundingBoxes boundingBoxes = new BoundingBoxes(e.getBoxes(), e.rotate);
                if(this.isViewAttached()) {
                    getMvpView().onGetBoundingBoxesSuccess(boundingBoxes.getBoxesTypePerson(), boundingBoxes.getBoxesTypeVehicle(), requestTimeStamp);
                }
            } else {
                if(this.isViewAttached()) {
                    getMvpView().onGetBoundingBoxFail(new ApiErrorBundle(null, "Failed to get boundingBoxes with time: " + adjustedTimeStamp + " boxes already drawn"));
                }
            }
        }
        else if(this.isViewAttached()) {
                getMvpView().onGetBoundingBoxFail(new ApiErrorBundle(null, "Failed to get boundingBoxes with time: " + adjustedTimeStamp + " Cache does not exist"));
        }
    }

    /**
     * Cancelling an in-flight call makes the reading loop in the load runnable throw. That catch
     * block clears isLoadingMetaData and also reports onStartLoadingMetaDataFail.
     */
    public void stopLoadingMetaData(Call<ResponseBody> streamMetaData)
    {
        // A null call or one already cancelled is reported as a failure, so cancelling twice is
        // harmless.
        if(streamMetaData == null || streamMetaData.isCanceled())
        {
            if(this.isViewAttached()) {
                getMvpView().onStopLoadingMetaDataFail(new ApiErrorBundle(null, "Failed to stop meta-data stream: already cancelled or never initiate"));
            }
        }
        else {
            streamMetaData.cancel();
            if(this.isViewAttached()) {
                getMvpView().onStopLoadingMetaDataSuccess("Stop loading metadata success");
            }
        }
    }

    public long getMetaDataCacheStartTime(){return mMetaDataCacheStartTime;}
    public long getMetaDataCacheEndTime(){return mMetaDataCacheEndTime; }

    /**
     * Same as stopLoadingMetaData but for a cache-update call, with update-specific callbacks. The
     * update runnable never touches isLoadingMetaData.
     */
    public void stopUpdatingMetaData(Call<ResponseBody> streamMetaData) {
        if(streamMetaData == null || streamMetaData.isCanceled())
        {
            if(this.isViewAttached()) {
                getMvpView().onStopUpdatingMetaDataFail(new ApiErrorBundle(null, "Failed to stop meta-data stream: already cancelled or never initiate"));
            }
        }
        else {
            streamMetaData.cancel();
            if(this.isViewAttached()) {
                getMvpView().onStopUpdatingMetaDataSuccess("Stop updating metadata success");
            }
        }
    }

    /**
     * Needs a prior load, meaning both bounds are nonzero. By default it fetches from the current
     * cache end to the new end. If the new start is earlier, it fetches only the gap before the
     * cache, and prepending takes priority over appending. For example, cache 100..200 with
     * request 50..250 fetches 50..100; request 150..300 fetches 200..300; request 120..180 fetches
     * nothing.
     */
    public void startUpdatingMetaDataCache(final Site selectedSite, final String cameraId, long startTimeStamp, long endTimeStamp, ObtetraService obtetraService)
    {
        if(null == selectedSite || selectedSite.getSessionToken() == null ||
                !(Site.SiteStatus.AUTHENTICATED == selectedSite.getStatus() || Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == selectedSite.getStatus()))
        {
            getMvpView().onUpdatingMetaDataCacheFail(new ApiErrorBundle(null, "Site not connected"));
        }else if(null == obtetraService )                {
            getMvpView().onUpdatingMetaDataCacheFail(new ApiErrorBundle(null, "Failed to update meta-data : ObtetraService is null"));
        }
        else if (0L != mMetaDataCacheStartTime && 0L != mMetaDataCacheEndTime )
        {
            long startTimeToBeUpdated = mMetaDataCacheEndTime;
            long endTimeToBeUpdated = endTimeStamp;

            boolean prependingMissAlignMetaData = startTimeStamp < mMetaDataCacheStartTime;
            boolean appendingMissAlignMetaData = endTimeStamp > mMetaDataCacheEndTime;
            if( prependingMissAlignMetaData || appendingMissAlignMetaData )
            {
                if( prependingMissAlignMetaData )
                {
                    startTimeToBeUpdated = startTimeStamp;
                    endTimeToBeUpdated = mMetaDataCacheStartTime;//to the time of mMetaDataStart.
                }
                // The bounds are overwritten with the requested range before any data arrives, so
                // they can also shrink. For example, cache 100..200 with request 50..150 gives
                // bounds 50..150.
                mMetaDataCacheStartTime = startTimeStamp;
                mMetaDataCacheEndTime = endTimeStamp;

                String sessionToken = selectedSite.getSessionToken();
                String timestamp = Util.getMediaTimeStamp(startTimeToBeUpdated);

                final Call<ResponseBody> streamMetaData = obtetraService.getStreamMetaData(sessionToken, cameraId, "meta", "json", timestamp);
                // The gap range, not the caller's range, goes to the view with each payload.
                // cacheMetaData therefore reports a finish once payloads pass the gap end.
                final long requestTime = startTimeToBeUpdated;
                final long requestEndTime = endTimeToBeUpdated;
                Runnable update = ()-> {
                    InputStream inputStream = null;
                    try {

                        StreamMetaInfo streamingMetaInfo = null;
                        Response<ResponseBody> response = streamMetaData.execute();
                        inputStream =  response.body().byteStream();
                        BufferedReader buff = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        StringBuilder responseString = new StringBuilder();

                        while ((line = buff.readLine()) != null) {
                            responseString.append(line);
                            responseString.append("\n");
                            streamingMetaInfo = mGson.fromJson(line, StreamMetaInfo.class);
                            if(this.isViewAttached()) {
                                getMvpView().onUpdatingMetaDataCacheSuccess(streamingMetaInfo, streamMetaData, requestTime, requestEndTime);
                            }
                        }
                        if( streamingMetaInfo != null) {
                            if(this.isViewAttached()) {
                                // The end bound becomes the last payload's time. After a prepend
                                // fetch that is near the old cache start, so the end bound moves
                                // back there.
                                mMetaDataCacheEndTime = Util.getDateTimeFromMediaTime(streamingMetaInfo.getTimeStamp()).getMillis();
                                getMvpView().onFinishUpdatingMetaDataCache(streamMetaData, "Finish updating metadata: reached endtime, time:\n" + mMetaDataCacheEndTime + ", start: " + startTimeStamp + ", end: " + mMetaDataCacheEndTime + ", diff = " + String.valueOf(mMetaDataCacheEndTime - startTimeStamp) +  "\nCacheStart: " + mMetaDataCacheStartTime + ", CacheEnd: " + mMetaDataCacheEndTime  + ", diff = " + String.valueOf(mMetaDataCacheEndTime - mMetaDataCacheStartTime));
                            }
                        }

                        // On the normal path the stream is closed only after the finish callback.
                        // Exceptions close it in the catch block.
                        inputStream.close();
                    }
                    catch (Exception e){
                        if(inputStream!=null) {
                            try {
                                inputStream.close();
                            } catch (IOException e1) {
                                if(this.isViewAttached()) {
                                    getMvpView().onUpdatingMetaDataCacheFail(new ApiErrorBundle(e1, "Failed to close metadata input stream: " + e1.getLocalizedMessage()));
                                }
                            }
                        }

                        if(this.isViewAttached()) {
                            getMvpView().onUpdatingMetaDataCacheFail(new RestApiErrorBundle("Failed to update metadata: " + e.getLocalizedMessage(), -1));
                        }
                    }
                };
                mExecutorService.execute(update);
            }
            else
            {
                getMvpView().onFinishUpdatingMetaDataCache(null, UPDATE_META_DATA_COMPLETE_MESSAGE + "cache within range");
            }

        }
        else {
            getMvpView().onUpdatingMetaDataCacheFail(new ApiErrorBundle(null, "Failed to update meta-data : Never loaded"));
        }
    }

    /**
     * A no-op until initPlayer has created the player. Otherwise it behaves like
     * loadStreamAtNewLocation.
     */
    public void reloadPlayer(RectF previewFrameRect, PointF currentOffset, float scale, String url, long startTime, boolean pauseOnStart) {
        if(mPlayer == null) return;

        loadStreamAtNewLocation(previewFrameRect, currentOffset, scale, url, startTime, pauseOnStart);
    }

    public boolean getIsVideoAnalyticEnabledInCamera() {
        return isVideoAnalyticEnabledInCamera;
    }


    /**
     * Fits the video's full resolution into the screen with Util.getScaledSizeWithContainer and
     * stores the result on displayInfo. It then sends the view centred layout parameters plus
     * width and height ratios. The height ratio uses the screen height minus the status bar.
     */
    private void updateVideoFrame(HDSMDisplayInfo displayInfo, boolean isVideoDimensionChanged)
    {

        SizeF containerSize = new SizeF(mScreenSize.x, mScreenSize.y);
        SizeF videoSize = new SizeF(displayInfo.getFullResolution().getWidth(), displayInfo.getFullResolution().getHeight());
        SizeF scaledSize = Util.getScaledSizeWithContainer(containerSize, videoSize);

        displayInfo.setScaledVideoSize(new PointF(scaledSize.getWidth(), scaledSize.getHeight()));

        // Sizes are truncated to int pixels, and Gravity.CENTER centres the frame in its parent.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams((int) scaledSize.getWidth(), (int) scaledSize.getHeight(),Gravity.CENTER);


        int statusBarHeight = Util.getStatusBarSize(MainController.Companion.getInstance().getApplicationContext());
        // ratio of the player frame to the visible screen area
        float scaleX = (float) param.width/ (float)(mScreenSize.x);
        // Example: a 1080x2400 screen, an 80 px status bar and a 1080x608 frame give scaleX 1.0
        // and scaleY 608/2320 ≈ 0.262.
        float scaleY = (float) param.height/ (float)(mScreenSize.y - statusBarHeight);


        if(getMvpView() != null) {
            getMvpView().onShouldUpdatePlayerFrame(param, scaleX, scaleY, isVideoDimensionChanged);
        }
    }


    /**
     * The callbacks write the presenter's shared manifest, display-info and flag fields. The
     * nested constructManifestAndStartPlayer builds the fallback manifest from the captured
     * arguments.
     */
    private AMPPlayerWrapper.Listener configureAMPPlayerListener(final String baseUrl, final Point snapshotSize, final float density)
    {
        return new AMPPlayerWrapper.Listener() {
            @Override
            public void onGetStreamManifestSuccess(TiledStreamManifest manifest) {
                // A server manifest clears the fallback flag, so later reloads request the MPD
                // again.
                mManifest = manifest;
                mShouldConstructManifest = false;

                mDisplayInfo = new HDSMDisplayInfo(manifest, density,true);
                mPlayer.setDrawOrder(mDisplayInfo.getDrawOrder());
                updateVideoFrame(mDisplayInfo, true);
            }

            @Override
            public void onGetStreamManifestFail(ErrorBundle errorBundle) {
                // Only an InvalidResponseCodeException carries a status. 4xx is reported to the
                // view, 5xx falls back to a local manifest, and codes below 400 trigger nothing.
                // Any other exception also falls back.
                if(errorBundle.getException() instanceof HttpDataSource.InvalidResponseCodeException) {
                    int responseCode = ((HttpDataSource.InvalidResponseCodeException) errorBundle.getException()).responseCode;
                    if (responseCode >= 400 && responseCode <= 499) {
                        getMvpView().onError(errorBundle.getErrorMessage(), errorBundle);
                    } else if (responseCode >= 500) {
                        constructManifestAndStartPlayer();
                    }
                }
                else
                {
                    constructManifestAndStartPlayer();
                }
            }

            @Override
            public void onUpdateStream(String id, AMPRotation mAMPRotation, Size size) {

                // In local mode the manifest's sizes come from the snapshot. The decoder-reported
                // resolution replaces them, and the display info and draw order are rebuilt before
                // rotation.
                if(mShouldConstructManifest) {
                    mManifest.updateStreamResolution(id, size);
                    mManifest.updateMaxResolution(size.getWidth(), size.getHeight());
                    mDisplayInfo.update(mManifest);
                    mPlayer.setDrawOrder(mDisplayInfo.getDrawOrder());
                }
                // Rotation is applied in both modes, then the frame is resized with
                // isVideoDimensionChanged false.
                mDisplayInfo.rotate(mAMPRotation);

                updateVideoFrame(mDisplayInfo, false);
            }

            @Override
            public void onStatusUpdate(AMPPlayerStatus ampPlayerStatus) {
                if(getMvpView() != null) getMvpView().onShouldUpdatePlayerStatus(ampPlayerStatus);
            }

            @Override
            public void onError(AMPStream streamName, AMPPlayerErrorBundle errorBundle) {
                if(getMvpView() != null) getMvpView().onError(null, errorBundle);
            }

            @Override
            public void onStreamTimeUpdate(long streamTime) {
                if(mPlayerTime != 0) {
                    mPlayerTime = streamTime;
                }

                if(getMvpView() != null) {
                    // Every stream time reaches an attached view, whatever mPlayerTime holds.
                    getMvpView().onShouldUpdateTimestamp(streamTime);
                }
            }

            // Sets the fallback flag first, even when no view is attached and nothing is built.
            // Each stream spans the whole snapshot frame. Image quality 0 adds one stream tagged
            // TILE_TERTIARY_DEFAULT, 2 adds one tagged TILE_TERTIARY_HIGHER, and any other value
            // adds both. No stream is added to the player here; the swap methods do that later.
            private void constructManifestAndStartPlayer(){
                mShouldConstructManifest = true;
                RecordedFragmentMvpView view = getMvpView();

                if(view == null) {
                    return;
                }

                TiledStreamManifest manifest = new TiledStreamManifest();
                TiledStream stream;

                manifest.setTilesInfo(snapshotSize.x, snapshotSize.y, -1, -1);

                int value = MainController.Companion.getInstance().getImageQuality();
                switch (value)
                {
                    case 0:
                        stream = new TiledStream();
                        stream.setRepresentationInfo(view.configureStreamUri(baseUrl, 1), new TiledStream.TiledStreamInfo(0, 0, snapshotSize.x, snapshotSize.y, snapshotSize.x, snapshotSize.y), snapshotSize.x, snapshotSize.y, -1, "3", "TILE_TERTIARY_DEFAULT", "video");
                        // Streams are keyed in the manifest by their mTag. The two streams in the
                        // default branch end up under separate keys only if their tags differ.
                        manifest.setTiledStreams(stream.mTag, stream);
                        break;

                    case 2:
                        stream = new TiledStream();
                        stream.setRepresentationInfo(view.configureStreamUri(baseUrl, 0), new TiledStream.TiledStreamInfo(0, 0, snapshotSize.x, snapshotSize.y, snapshotSize.x, snapshotSize.y), snapshotSize.x, snapshotSize.y, -1, "2", "TILE_TERTIARY_HIGHER", "video");
                        manifest.setTiledStreams(stream.mTag, stream);
                        break;

                    default:
                        stream = new TiledStream();
                        stream.setRepresentationInfo(view.configureStreamUri(baseUrl, 0), new TiledStream.TiledStreamInfo(0, 0, snapshotSize.x, snapshotSize.y, snapshotSize.x, snapshotSize.y), snapshotSize.x, snapshotSize.y, -1, "3", "TILE_TERTIARY_HIGHER", "video");
                        manifest.setTiledStreams(stream.mTag, stream);

                        stream = new TiledStream();
                        stream.setRepresentationInfo(view.configureStreamUri(baseUrl, 2), new TiledStream.TiledStreamInfo(0, 0, snapshotSize.x, snapshotSize.y, snapshotSize.x, snapshotSize.y), snapshotSize.x, snapshotSize.y, -1, "2", "TILE_TERTIARY_DEFAULT", "video");
                        manifest.setTiledStreams(stream.mTag, stream);
                }

                // Mirrors the success path: display info, draw order and the player frame are
                // refreshed, with the frame marked as having new dimensions.
                mManifest = manifest;
                mDisplayInfo = new HDSMDisplayInfo(manifest, density,true);
                mPlayer.setDrawOrder(mDisplayInfo.getDrawOrder());

                updateVideoFrame(mDisplayInfo, true);
            }
        };
    }

    /**
     * Example result: rawUrl + "&t=<seek>&t_min=<seek-2500>&t_max=<seek+2500>&format=mpd", where
     * each time is formatted by Util.getMediaTimeStamp.
     */
    private String configureMpdUrl(String rawUrl, long seekTime) {

        String url =  appendParameterToUrlWithTime(rawUrl, seekTime, false);
        return url += "&format=mpd";
    }

    /**
     * Builds a request window of 2500 ms on each side of seekTime. When foundPrevKeyFrame is true,
     * ",l" is appended to the t value only, as in "&t=<seek>,l&t_min=...".
     */
    private String appendParameterToUrlWithTime(String rawUrl, long seekTime, boolean foundPrevKeyFrame) {
        String maxTimeStampText = Util.getMediaTimeStamp(seekTime + 2500);
        String minTimeStampText = Util.getMediaTimeStamp(seekTime - 2500);

        StringBuilder sb = new StringBuilder();

        sb.append(rawUrl);
        sb.append("&t=");
        sb.append(Util.getMediaTimeStamp(seekTime));

        if(foundPrevKeyFrame) {
            sb.append(",l");
        }

        sb.append("&t_min=");
        sb.append(minTimeStampText);
        sb.append("&t_max=");
        sb.append(maxTimeStampText);

        return sb.toString();
    }

    /**
     * Takes the default display's size in pixels from the activity's window manager.
     */
    private Point getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        return point;
    }

    /**
     * Asks the display info for the background stream that fits the frame, scale and image
     * quality. A null id keeps whatever is playing, and the same id (ignoring case) does nothing.
     * Otherwise the old stream is stopped and removed, and the new one is added with a
     * time-windowed URL and then played or opened paused.
     */
    private void handleBackgroundStreamSwapping(RectF previewFrameRect, float scale, long requestTimestamp, boolean isPaused, boolean syncFramesToCurrentTime) {
        int value = MainController.Companion.getInstance().getImageQuality();
        String streamId = mDisplayInfo.getBackgroundStreamId(previewFrameRect, scale, value);

        if(streamId == null) {
            return;
        }

        if (streamId.equalsIgnoreCase(mCurrentBackgroundStream) == false) {
            if(mCurrentBackgroundStream != null) {
                mPlayer.stopStream(mCurrentBackgroundStream);
                mPlayer.removeStream(mCurrentBackgroundStream);
            }

            AMPVideoStream stream = mDisplayInfo.getCameraStream(streamId);
            if(stream != null) {
                // Recorded so handleTiledStreamSwapping can tell whether its start time differs
                // from the one used for the background.
                mPreviousRequestedTime = requestTimestamp;
                String url = appendParameterToUrlWithTime(stream.getStreamUrl(), requestTimestamp, false);

                // A new stream object carries the time-windowed URL, with every other property
                // copied from the display info's stream.
                AMPVideoStream latestStream = new AMPVideoStream(stream.getId(), url, null, stream.getCodec(), stream.getRotation(), stream.getResolution(), stream.getRect(), stream.getRoi(), stream.isBackgroundStream());
                latestStream.setStreamUrl(url);
                // In sync mode the wrapper gets requestTimestamp so the frames line up. Otherwise
                // it gets null.
                if(syncFramesToCurrentTime) {
                    mPlayer.addStreamVideo(latestStream, requestTimestamp);
                }
                else {
                    mPlayer.addStreamVideo(latestStream, null);
                }
            }

            mCurrentBackgroundStream = streamId;

            if(isPaused) {
                mPlayer.openStream(streamId);
            }
            else {
                mPlayer.playStream(streamId);
            }
        }
    }

    /**
     * Each call cancels the previous pending swap and posts a new one
     * TILED_CAMERA_STREAM_SWAP_THRESHOLD ms later. When it fires, a fresh thread computes and
     * applies the tile diff under mTilesLock. This keeps the handler thread free and stops it
     * interleaving with stopStream or loadStreamAtNewLocation.
     */
    private void handleTiledStreamSwapping(final RectF previewFrameRect, final PointF currentOffset, final float scale, final long requestedTimestamp, final boolean isPaused, final boolean syncFramesToCurrentTime) {
        mHandler.removeCallbacks(mTiledStreamSwappingRunnable);

        mTiledStreamSwappingRunnable = ()-> {
            new Thread(() -> {
                synchronized (mTilesLock) {

                    int value = MainController.Companion.getInstance().getImageQuality();
                    Set<String> newTiles = mDisplayInfo.getTiles(mScreenSize, previewFrameRect, currentOffset, scale,  value);

                    // A null or empty tile set removes every current tile and leaves mCurrentTiles
                    // empty.
                    if(newTiles != null) {
                        if(newTiles.size() == 0) {

                            for(String stream : mCurrentTiles) {
                                mPlayer.removeStream(stream);
                            }

                            mCurrentTiles.clear();
                            return;
                        }
                        // Example: current {A,B} and new {B,C} give add {C} and remove {A}, so B
                        // keeps playing untouched.
                        Set<String> tilesToAdd = new HashSet<>();
                        tilesToAdd.addAll(newTiles);

                        Set<String> tilesToRemove = new HashSet<>();
                        tilesToRemove.addAll(mCurrentTiles);

                        tilesToAdd.removeAll(mCurrentTiles); //delta tiles to add
                        tilesToRemove.removeAll(newTiles); //delta tiles to remove

                        for(String stream : tilesToRemove) {
                            mPlayer.removeStream(stream);
                        }

                        // Uses the player's position once it is nonzero. Otherwise, when nothing
                        // is playing yet, it falls back to the requested timestamp.
                        long startTime;
                        long playerTime = mPlayer.getPlayerTime();
                        if(playerTime == 0) {
                            startTime = requestedTimestamp;
                        }
                        else {
                            startTime = playerTime;
                        }

                        // Example: the background was requested at 5000 ms and the player is now
                        // at 7300 ms, so the flag is true and the tile URLs get the ",l" suffix.
                        boolean hasRequestedTimeChanged = false;
                        if(mPreviousRequestedTime != startTime) {
                            hasRequestedTimeChanged = true;
                        }
                        for (String stream : tilesToAdd) {
                            AMPVideoStream videoStream = mDisplayInfo.getCameraStream(stream);
                            if(videoStream == null) continue;

                            String uri = appendParameterToUrlWithTime(videoStream.getStreamUrl(), startTime, hasRequestedTimeChanged);
                            AMPVideoStream latestStream = new AMPVideoStream(videoStream.getId(), uri, null, videoStream.getCodec(), videoStream.getRotation(), videoStream.getResolution(), videoStream.getRect(), videoStream.getRoi(), videoStream.isBackgroundStream());
                            latestStream.setStreamUrl(uri);

                            if(syncFramesToCurrentTime) {
                                mPlayer.addStreamVideo(latestStream, startTime);
                            }
                            else {
                                mPlayer.addStreamVideo(latestStream, null);
                            }

                            // A new tile plays only if the caller did not ask for pause and the
                            // player is not paused. Otherwise it is opened without playing.
                            if (isPaused == false && mPlayer.getStatus() != AMPPlayerStatus.PAUSED) {
                                mPlayer.playStream(stream);
                            } else {
                                mPlayer.openStream(stream);
                            }
                        }

                        // mCurrentTiles now refers to the set returned by getTiles instead of a
                        // copy.
                        mCurrentTiles = newTiles;
                    }
                    else {
                        for(String stream : mCurrentTiles) {
                            mPlayer.removeStream(stream);
                        }

                        mCurrentTiles.clear();
                    }
                }
            }).start();
        };

        // Calls less than a second apart keep postponing the swap, so only the last call's
        // arguments are applied.
        mHandler.postDelayed(mTiledStreamSwappingRunnable, TILED_CAMERA_STREAM_SWAP_THRESHOLD);
    }




    /**
     * Shared by the load and update runnables, which run one at a time on the single executor
     * thread.
     */
    private Gson mGson;

    /**
     * Written on the executor thread and read by startLoadingMetaData on the caller's thread.
     */
    private boolean isLoadingMetaData;
    //helpers for toggle
    private boolean isVideoAnalyticEnabledInCamera;
    private AnalyticsToggleState mAnalyticsToggleState;
    /**
     * Maps decimal bucket strings (timestamp / 100) to payloads. cacheMetaData writes it and
     * getBoundingBoxWithTime reads it.
     */
    private HashMap<String, StreamMetaInfo> mMetaDataCache;
    /**
     * Cache bounds in epoch milliseconds; zero means never loaded.
     */
    private long mMetaDataCacheStartTime;
    private long mMetaDataCacheEndTime;
    private long mPlayerTime;
    /**
     * Start time of the last background stream request, compared with the tile start time to set
     * the ",l" flag.
     */
    private long mPreviousRequestedTime;

    /**
     * Guarded by mTilesLock, and replaced rather than copied after each tile swap.
     */
    private Set<String> mCurrentTiles;
    private final Object mTilesLock = new Object();
    private Handler mHandler;

    private ExecutorService mExecutorService;

    /**
     * Bucket width in milliseconds for cache keys.
     */
    private final static long BOUNDING_BOX_CACHE_KEY_ADJUSTMENT_MS = 100L;
    /**
     * Subtracted from request times before lookup.
     */
    private final static long BOUNDING_BOX_DRAWING_DELAY_OFFSET_MS = 0L;
    private final static int METADATA_CACHE_CAPACITY = 1000;
    /**
     * Debounce delay in milliseconds for tile swaps.
     */
    private static final int TILED_CAMERA_STREAM_SWAP_THRESHOLD = 1000;
}
