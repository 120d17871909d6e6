/*
 * Drives recorded-video playback for one camera against a scrollable timeline, sitting between the
 * MVP view and the player library. Manifests are fetched in pairs: a current provider for the
 * requested time, then a next provider starting one second after its end. Both are cached, and
 * when the current one finishes the view either moves into the next or falls back to
 * auto-advancing the timeline. Each provider picks HDSM playback or image polling, and the player
 * and controller are rebuilt whenever that mode changes. Timeline windows are requested around the
 * pointed time, cached by request time in two layers and swapped as the user scrolls, while
 * bounding-box metadata is streamed ahead of playback time when analytics are on.
 */
package com.obtetra.acc_mobile.fragments.recorded_video.ampplayer_timeline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Size;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.ACCApplication;
import com.obtetra.acc_mobile.commons.BasePresenter;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.boundingBox.BoundingBoxClient;
import com.obtetra.acc_mobile.data.gid.GidCamera;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.BoundingBoxes;
import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.data.objects.Timeline.Timeline;
import com.obtetra.acc_mobile.exception.AMPPlayerErrorBundle;
import com.obtetra.acc_mobile.exception.ApiErrorBundle;
import com.obtetra.acc_mobile.exception.AudioErrorBundle;
import com.obtetra.acc_mobile.exception.ErrorBundle;
import com.obtetra.acc_mobile.models.response.CameraInfo;
import com.obtetra.acc_mobile.networks.rest.ObtetraService;
import com.obtetra.acc_mobile.networks.webrtc.RTCStreamDownloader;
import com.obtetra.acc_mobile.player.StreamProviderCache;
import com.obtetra.acc_mobile.player.imagepolling.AMPImageRepositoryImpl;
import com.obtetra.acc_mobile.utils.Util;
import com.obtetra.libampplayer.AMPEntity.AMPError;
import com.obtetra.libampplayer.AMPEntity.AMPOption;
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus;
import com.obtetra.libampplayer.AMPEntity.AMPRotation;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream;
import com.obtetra.libampplayer.AMPModel.MPDInfo;
import com.obtetra.libampplayer.AMPPlayer;
import com.obtetra.libampplayer.AMPPlayerMode;
import com.obtetra.libampplayer.AMPPlayerView.AMPGlSurfaceView;
import com.obtetra.libampplayer.AMPStreamController.StreamController;
import com.obtetra.libampplayer.AMPStreamController.StreamControllerHDSM;
import com.obtetra.libampplayer.AMPStreamController.StreamControllerImagePolling;
import com.obtetra.libampplayer.AMPStreamController.StreamControllerListener;
import com.obtetra.libampplayer.AMPStreamProvider.StreamProvider;
import com.obtetra.libampplayer.AMPStreamProvider.StreamProviderMPD;
import com.obtetra.libampplayer.AMPUtil;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also serves as the bounding-box client's listener, supplying playback time through
 * getCurrentTime and receiving boxes through displayBoundingBoxes. The stream methods dereference
 * mAMPPlayer and mStreamController, so initPlayer must run before them.
 */
public class RecordedFragmentPresenter_Timeline extends BasePresenter<RecordedFragmentMvpView_Timeline>
        implements BoundingBoxClient.BoundingBoxClientListener
{
//role: controller for view recorded video (timeline utility), coordinating between mvpview and Model

// view recorded video (timeline utility) displays 1 tile at a time

    private static final int TIMELINE_DURATION_DEFAULT = 1 * 30 * 60 * 1000;
    /**
     * One minute in ms and the starting value of mTimelineMarkerUnit. It also sets the first
     * snapshot spacing: 60000 / NUMBER_OF_SNAPSHOT_PER_UNIT gives one snapshot every 2000 ms.
     */
    private static final int TIMELINE_MARKERUNIT_DEFAULT = 60 * 1000;

//Bounding Box

    private BoundingBoxClient mBoundingBoxClient;

    /**
     * Base manifest URL passed to initPlayer; configureMpdUrlWithTime appends the time parameters
     * and the format for each request.
     */
    private String mBaseUrlMPD;

    /**
     * handleSnapshotUpdate divides the marker unit by this to get the snapshot grid step, so a
     * 60000 ms unit yields one snapshot request per 2000 ms of timeline.
     */
    private static final int NUMBER_OF_SNAPSHOT_PER_UNIT = 30;
    /**
     * Only the initial capacity of both timeline maps, not a size limit; the maps grow past it and
     * are emptied only when the timeline scale changes or a load is forced.
     */
    private static final int TIMELINE_CACHE_CAPACITY = 1000;

    /**
     * Last snapshot grid time sent to the view; repeated positions inside the same grid step are
     * suppressed by comparing against it.
     */
    private long mPreviousSnapshotRequestTime;
    /**
     * Centre time of the last buffered timeline request, so the same adjacent window is not
     * requested twice in a row while the pointer stays near a window edge.
     */
    private long mPreviousTimelineRequestTime;
    /**
     * Compared against millisecondsPerPixel in handleTimelineInfoUpdate and against requestedScope
     * in handleGetTimelineSuccess; a mismatch counts as a scale change or a stale response.
     */
    private long mTimelineMarkerUnit; //marker unit requested from the server
    /**
     * Starts at TIMELINE_DURATION_DEFAULT in the constructor and is overwritten by each timeline
     * update and by handleOnStop.
     */
    private long mTimelinePointedTime; //in milliseconds
    /**
     * Both timeline update methods store the viewWidth argument here, so getTimelineDuration
     * returns whatever width the view last reported.
     */
    private long mTimelineDuration; //in milliseconds
    /**
     * Scale reported by the view; it is only stored and handed back through getTimelineSavedScale.
     */
    private float mTimelineSavedScale;
    /**
     * Current playback position in ms. Stream time and image-poll callbacks, each 250 ms
     * auto-progression step, and delayed resets all update it; getStreamMPDFailure uses it as the
     * base for the follow-up manifest request.
     */
    private long mReferenceTimestamp;

    /**
     * Recomputed in initPlayer and on every double tap; used to fit the player frame, to size
     * image-poll controllers and scaled frames, and passed along with snapshot requests.
     */
    private PointF mContainerSize; //video, snapshot, timeline container size (should all be same; update if orientation changes)

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the presenter. It carries only the delayed reset and is cleared by resetAllStreams
     * and stopStream.
     */
    private Handler mHandler;
    /**
     * Built once in the constructor and attached to each new stream controller, so rebuilding the
     * player on a mode switch keeps the same callbacks.
     */
    private StreamControllerListener mStreamControllerListener;

 //Video Analytics

    private boolean isVideoAnalyticEnabledInCamera = false;
    /**
     * Gate for startLoadingMetaData and for the metadata prefetch in the time callbacks; cleared
     * on switching off analytics and on entering image-polling mode.
     */
    private boolean shouldStreamAnalytics = false; //always false for fisheye LIVE, RECORDED and ImagePollMode

//AMPPlayer

    private AMPPlayer mAMPPlayer;

    /**
     * Supplied by initPlayer; initPlayerDefault attaches it to the player and sets its perspective
     * and container size. Image-polling frames reach the view as bitmaps instead.
     */
    private AMPGlSurfaceView mGLSurfaceView;

    /**
     * Parsed manifests looked up by time; getStreamMPD checks it before any network request, and
     * handleOnStop empties it.
     */
    private StreamProviderCache mStreamProviderCache;
    /**
     * Holds the "t" value of the newest manifest request. Responses carrying any other id are
     * discarded, and stopStream sets "-1" so that responses still in flight are ignored.
     */
    private String mMpdRequestTimestamp; // pass to success and failure

    /**
     * Either StreamControllerHDSM or StreamControllerImagePolling; it is always replaced together
     * with mAMPPlayer by the two init methods.
     */
    private StreamController mStreamController;
    /**
     * Provider whose streams are configured on the controller; null when the fetch for the current
     * position failed or after stopStream.
     */
    private StreamProvider mStreamProviderCurr;
    /**
     * Provider that starts after mStreamProviderCurr's end; auto progression and
     * handleStreamFinish use it to decide when to re-enter recorded data.
     */
    private StreamProvider mStreamProviderNext;

     /**
      * Base URL handed to StreamControllerHDSM when the playback player is built.
      */
     private String mBaseStreamingUrl;

    /**
     * True while the awaited manifest is for the current position, false while it is for the
     * following segment. getStreamMPDSuccess and getStreamMPDFailure read it to decide where the
     * result goes and whether to chain another request.
     */
    private boolean mFetchingCurrentStreamProvider = true;
    private enum AnalyticsToggleState { UNKNOWN, ON, OFF }
    /**
     * UNKNOWN makes checkVideoAnalyticsCapability query the camera; ON and OFF reuse the user's
     * last switch. Entering image-polling mode resets it to UNKNOWN.
     */
    private AnalyticsToggleState mAnalyticsToggleState = AnalyticsToggleState.UNKNOWN;

//timeline cache
    private long mTimelineCacheKey;
    /**
     * Keyed by each timeline's request time. Default (LAYER_1 or NOT_SUPPORTED) responses go here
     * and LAYER_2 responses go to the second map; both are cleared together on a scale change.
     */
    private HashMap<Long, Timeline> mDefaultTimelineCache = new HashMap<>(TIMELINE_CACHE_CAPACITY);
    private HashMap<Long, Timeline> mLayer_2_TimelineCache = new HashMap<>(TIMELINE_CACHE_CAPACITY);
    /**
     * False until the view calls setHasUpdatePlayerFrame. It is passed negated to
     * onUpdateSnapshot, so snapshots are flagged for display while no player frame has been drawn;
     * onResetViews sets it back to false.
     */
    private boolean mHasUpdatePlayerFrame; //to clear the previous frame

    /**
     * When the loaded boxes end less than 5000 ms after the current playback time, the next batch
     * is requested.
     */
    private static final int BOUNDING_BOX_TIME_TO_DOWNLOAD_BEFORE_END_MS = 5000;
    /**
     * End time returned by the last startStreamingBoundingBoxes call; stopLoadingMetaData sets it
     * to 0, so the next time update always triggers a load.
     */
    private long mBoundingBoxLoadedEndTimestamp;

    private static final int LOAD_NEXT_MPD_THRESHOLD = 500;

    /**
     * Changed by double tap or setIsFullScreen. getVideoContainerSize reads it to decide which
     * bars to subtract from the screen height.
     */
    private boolean isFullScreen;

    /**
     * Deferred stream reset posted by resetAllStreams; it captures the camera, target time and
     * service so the work runs 300 ms later with the values from the last call.
     */
    private class ResetStreamRunnable implements Runnable {

        private long mTimestamp;
        private GidCamera mGidCamera;
        private ObtetraService mObtetraService;

        public ResetStreamRunnable(GidCamera gidCamera, long timeStamp, ObtetraService obtetraService) {
            mGidCamera = gidCamera;
            mTimestamp = timeStamp;
            mObtetraService = obtetraService;
        }

        @Override
        public void run() {
            // With no player built yet the whole reset is skipped, including the manifest request.
            if (mAMPPlayer != null) {
                mAMPPlayer.stopAll(AMPOption.VIDEO_AND_AUDIO);
                mAMPPlayer.removeAllStreams();
                // Set before updateManifest so a failed fetch retries from the requested time,
                // because getStreamMPDFailure adds 1000 ms to mReferenceTimestamp.
                mReferenceTimestamp = mTimestamp;
                // With shouldUpdateStream true, a current provider that still covers the time only
                // gets its streams reconfigured; otherwise a new manifest is fetched.
                updateManifest(mGidCamera, mTimestamp, true, mObtetraService);
            }
        }
    }

    public RecordedFragmentPresenter_Timeline(GidCamera gidCamera) {
        mBoundingBoxClient = new BoundingBoxClient(gidCamera);
        // Handing the client a weak reference keeps it from holding the presenter alive after the
        // view is gone.
        mBoundingBoxClient.setListener(new WeakReference<>(this));

        mPreviousSnapshotRequestTime = 0;
        mPreviousTimelineRequestTime = 0;

        // Reset by getRecordedTimeline and by scale changes in handleTimelineInfoUpdate.
        mTimelineMarkerUnit = TIMELINE_MARKERUNIT_DEFAULT; //default to 1 minute
        mTimelinePointedTime = TIMELINE_DURATION_DEFAULT;
        mTimelineDuration = 0;
        mTimelineSavedScale = 1;

        mContainerSize = new PointF();
        mHasUpdatePlayerFrame = false;
        isFullScreen = false;

        // The no-argument Handler constructor uses the current thread's Looper, so the presenter
        // must be created on a thread that has one, such as the main thread.
        mHandler = new Handler();

        // Captures gidCamera so the WebRTC check in the stream-start callbacks uses the camera
        // given here.
        mStreamControllerListener =  configAMPStreamControllerListener(gidCamera);

        mStreamProviderCache = new StreamProviderCache();
    }

    /**
     * Resets the fetch flag, measures the container, stores the URLs and view, builds a playback
     * player, then requests the manifest for the given time. The result becomes the current
     * provider, and the next one is chained from its end.
     */
    public void initPlayer(Context context, GidCamera gidCamera, String baseUrlStreaming,
            String baseUrlMPD, ObtetraService obtetraService, DateTime timestamp,
            AMPGlSurfaceView textureView) {
        mFetchingCurrentStreamProvider = true;
        // The cast requires the context to be an Activity, since the window manager and theme are
        // read from it.
        mContainerSize = getVideoContainerSize((Activity) context);
        mReferenceTimestamp = timestamp.getMillis();
        mBaseUrlMPD = baseUrlMPD;
        mGLSurfaceView = textureView;
        mBaseStreamingUrl = baseUrlStreaming;
        // note: if AMPPlayer or StreamControllerHDSM has been initiated, clean them up!
        initPlayerDefault(gidCamera);  // always use playback for recorded for now.

        // Neither isDiff nor a load size is passed, so the URL carries only t and format, without
        // a t_min or t_max range.
        String manifestUrl = configureMpdUrlWithTime(mBaseUrlMPD, timestamp.getMillis(), false, null);
        getStreamMPD(gidCamera, manifestUrl, obtetraService, timestamp.getMillis());
    }

    public void initStream(GidCamera gidCamera, DateTime timestamp, ObtetraService obtetraService) {
        // Unlike initPlayer this reuses the existing player; updateManifest skips the network when
        // the current provider already covers the time.
        updateManifest(gidCamera, timestamp.getMillis(), true, obtetraService);
    }

    /* MPD Related */

    public void getStreamMPDSuccess(GidCamera gidCamera, ObtetraService obtetraService,
            MPDInfo mpdInfo) {

        // Parses the manifest into a provider and adds it to the cache. The first result becomes
        // current and triggers the next-segment fetch; the second becomes next and drives stream
        // setup or auto progression.
        try {
            // note: if AMPMPDParser fails, goes directly to catch and show error.
            StreamProviderMPD streamProvider = new StreamProviderMPD(mpdInfo,
                    MainController.Companion.getInstance()
                            .getVideoDimenSupportedByDevice());
            // add mStreamProvider to list
            mStreamProviderCache.addProvider(streamProvider);
            // First step: the provider becomes current, and the flag flips before the chained
            // request so that request's result is treated as the next segment.
            if (mFetchingCurrentStreamProvider) {
                mStreamProviderCurr = streamProvider;
                mFetchingCurrentStreamProvider = false;

                // Fetch next streamProvider - offset the time by 1.0sec so it doesn't
                // try to load the same data as mStreamProviderCurr.
                long time = streamProvider.getEndtime() + 1000;
                // The ",g" load size is appended directly after the t value, giving
                // "&t=<time>,g&format=mpd". A current provider ending at 100,000 ms produces a
                // request for 101,000 ms.
                String manifestUrl = configureMpdUrlWithTime(mBaseUrlMPD, time, false, ",g");
                // A cache hit calls getStreamMPDSuccess synchronously from inside this call, so
                // both steps can finish before this method returns.
                getStreamMPD(gidCamera, manifestUrl, obtetraService, time);
            } else {
                // Second step: a current provider of null means the first fetch failed, so only
                // the next segment is known.
                mStreamProviderNext = streamProvider;
                // The error reads as a null manifest, and the timeline then advances by itself
                // until playback can enter recorded data from mStreamProviderNext.
                if (getMvpView() != null && mStreamProviderCurr == null) {
                    // never received anything in the past.
                    getMvpView().onGetManifestError(
                            new AMPPlayerErrorBundle(null, "Get manifest success but it's null", -8));
                    startTimelineAutoProgression();
                } else {
                    // Both providers are known: auto progression stops, and the controller is
                    // reconfigured from the current provider, whose mode decides between playback
                    // and image polling.
                    stopTimelineAutoProgression();
                    updateStreams(mStreamProviderCurr, gidCamera);
                }
            }
        } catch (Exception e) {
            // A parse failure is always reported. If it happens on the next-segment step, the
            // timeline advances on its own so playback does not stay in the loading state.
            if (getMvpView() != null) {
                getMvpView().onGetManifestError(
                        new AMPPlayerErrorBundle(null, "Get mpd failed: Invalid manifest", -7));
            }
            // A parse failure while the flag is still true leaves the next segment unrequested;
            // only the error is reported.
            if (!mFetchingCurrentStreamProvider) {
                startTimelineAutoProgression();
            }
        }
    }

    /**
     * Everything here, including the follow-up request, runs only while a view is attached.
     */
    public void getStreamMPDFailure(GidCamera gidCamera, ObtetraService obtetraService) {
        if (getMvpView() != null) {
            if (mFetchingCurrentStreamProvider) {
                // Fail to get the first part of the stream
                long time = mReferenceTimestamp + 1000;
                // Clearing the current provider tells getStreamMPDSuccess that nothing is playable
                // yet when the next segment arrives.
                mStreamProviderCurr = null;
                mFetchingCurrentStreamProvider = false;
                String manifestUrl = configureMpdUrlWithTime(mBaseUrlMPD, time, false, ",g");
                getStreamMPD(gidCamera, manifestUrl, obtetraService, time);
            } else {
                // The next-segment request failed. With a current provider, streams are set up
                // from it alone; with none, the timeline advances on its own.
                mStreamProviderNext = null;
                if (mStreamProviderCurr == null) {
                    //managed 1 timeline loop but don't have recordings
                    startTimelineAutoProgression();
                } else {
                    stopTimelineAutoProgression();
                    // Passing null keeps the current player mode and reconfigures the controller
                    // from mStreamProviderCurr.
                    updateStreams(null, gidCamera);
                }
            }
            // The error is reported after the follow-up step in both branches.
            getMvpView().onGetManifestError(
                    new AMPPlayerErrorBundle(null, "Get manifest error", -5));
        }
    }

    /**
     * Serves the manifest for timeMs from the cache or over the network, WebRTC or REST depending
     * on the camera's connection. Every result is routed through the success or failure handler.
     */
    public void getStreamMPD(final GidCamera gidCamera, String manifestUrl,
                             final ObtetraService obtetraService, long timeMs) {
        StreamProviderMPD streamProviderMPDCache =
                mStreamProviderCache.getStreamProvider(timeMs);
        Map<String, String> manifestParam = Util.parseUrlQuery(manifestUrl);
        // "t" acts as the request id; "t_min" and "t_max" are present only when the URL was built
        // with isDiff true and are null otherwise.
        final String id = manifestParam.get("t");
        final String minTimestamp = manifestParam.get("t_min");
        final String maxTimestamp = manifestParam.get("t_max");
//id = timestamp
        mMpdRequestTimestamp = id;
        // The id is recorded before any request starts, so answers to earlier requests fail the
        // equality checks below. A cache hit is handled synchronously, and the provider is
        // re-added to the cache by getStreamMPDSuccess.
        if (streamProviderMPDCache != null) {
            // is in cache
            getStreamMPDSuccess(gidCamera, obtetraService, streamProviderMPDCache.getMpdInfo());
        } else {
            try {
                // WebRTC-connected cameras fetch the manifest through MainController using the id
                // and range; others use the REST endpoint with the full URL.
                if(MainController.Companion.getInstance().isConnectionWebRtcForObject(gidCamera)) {
                    MainController.Companion.getInstance().getMpd(
                        gidCamera, id, minTimestamp, maxTimestamp,
                        (String mpdString) -> {
                                // Dropped unless this is still the newest request, so a slow
                                // answer for an earlier position cannot overwrite the current one.
                                if (mMpdRequestTimestamp.equalsIgnoreCase(id)) {
                                    getStreamMPDSuccess(gidCamera, obtetraService, AMPUtil.parseMPD(mpdString));
                                }
                            },
                        (ErrorBundle errorBundle) -> {
                                if(mMpdRequestTimestamp.equalsIgnoreCase(id)) {
                                    getStreamMPDFailure(gidCamera, obtetraService);
                                }
                            });
                }
                else {
                    // Asynchronous REST fetch of the manifest text, which is parsed by AMPUtil
                    // before being handed on.
                    obtetraService.getStreamMPDLive(manifestUrl).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                if (mMpdRequestTimestamp.equalsIgnoreCase(id)) {
                                    // A null body or a parse error throws inside this try and is
                                    // routed to getStreamMPDFailure, subject to the same id check.
                                    getStreamMPDSuccess(gidCamera, obtetraService, AMPUtil.parseMPD(response.body().string()));
                                }
                            } catch (Exception e) {
                                if (mMpdRequestTimestamp.equalsIgnoreCase(id)) {
                                    getStreamMPDFailure(gidCamera, obtetraService);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            if (mMpdRequestTimestamp.equalsIgnoreCase(id)) {
                                getStreamMPDFailure(gidCamera, obtetraService);
                            }
                        }
                    });
                }
            }
            catch(Exception e)
            {
                // Reached when starting the request throws. The error is reported directly, with
                // no follow-up request and no auto progression.
                getMvpView().onGetManifestError(
                        new AMPPlayerErrorBundle(null, "Get manifest error", -5));
            }
        }
    }

    /**
     * View-matrix changes are forwarded only while the player is PLAYING, so zooming or panning
     * while paused or loading does not touch the controller.
     */
    public void handleStreamMatrixChanged(float scale, RectF visibleRect, PointF offset,
            long timestamp, boolean isScrolling)
    {
        if (mAMPPlayer.getStatus() == AMPPlayerStatus.PLAYING)
        {
            mStreamController.onViewMatrixUpdated(scale, visibleRect, offset, timestamp, isScrolling);
        }
    }

    public void retryStream(GidCamera gidCamera, long timestamp, ObtetraService obtetraService)
    {
        // Retries go through the same 300 ms debounced reset as any other seek.
        resetAllStreams(gidCamera, timestamp, obtetraService);
    }

    /**
     * Advances the reference time by 250 ms per call, so 10,000 ms becomes 10,250 ms, and pushes
     * it to the view with zero cache caps and the auto-progression flag set. Once the next
     * provider covers the new time, the view is told to enter recorded data there.
     */
    public void autoTimelineProgression()
    {
        mReferenceTimestamp += 250;
        if (getMvpView() != null)
        {
            getMvpView().onShouldUpdateTimestamp(mReferenceTimestamp,0,0, true);
        }
        // if StreamProviderNext is not null and covers the reference time, enter the recorded data there.
        if (mStreamProviderNext != null && Util.isStreamProviderValid(mStreamProviderNext, mReferenceTimestamp) && getMvpView() != null)
        {
            getMvpView().onAutoProgressionEnteringRecordedDataAtTime(mReferenceTimestamp);
        }
    }

    public void startTimelineAutoProgression() {
        // The view owns the auto-progression timer; these helpers only ask it to start, stop or
        // toggle.
        if(getMvpView() != null)
            getMvpView().shouldStartAutoProgression();
    }

    public void stopTimelineAutoProgression() {
        if(getMvpView() != null)
            getMvpView().shouldStopAutoProgression();
    }

    public void toggleTimelineAutoProgression(){
        if (getMvpView() != null)
        {
            getMvpView().toggleTimelineAutoProgression();
        }
    }

    /* Stream */

    public void playStream(RectF visibleRect, PointF offset, float scale, long timestamp, boolean isScrolling) {
        // Unlike handleStreamMatrixChanged, this forwards regardless of player status.
        mStreamController.onViewMatrixUpdated(scale, visibleRect, offset, timestamp, isScrolling);
    }

    public void resetAllStreams(GidCamera cameraGid, long timestamp, ObtetraService service) {
        //clear all handlers
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new ResetStreamRunnable(cameraGid, timestamp, service), 300);
    }

    /**
     * Reuses the current provider when it covers timestamp; otherwise a manifest for that time is
     * fetched as the new current provider. The view is put into the loading state first in both
     * cases.
     */
    public void updateManifest(final GidCamera gidCamera, final long timestamp,
            final boolean shouldUpdateStream, ObtetraService obtetraService)
    {
        if (getMvpView() != null) {
            getMvpView().onUpdatingStreamInprogress();
        }
        if (mStreamProviderCurr != null && Util.isStreamProviderValid(mStreamProviderCurr, timestamp)) {
             // A covering provider is kept as is; with shouldUpdateStream the controller is
             // reconfigured from it, otherwise nothing more happens.
             if (shouldUpdateStream) {

// not update StreamProviderCurr, just reissue request or update timing reference
                 updateStreams(null, gidCamera);
            }
        } else {
            // isDiff true adds t_min and t_max 2500 ms either side of the time, giving the server
            // a 5-second range around it.
            mFetchingCurrentStreamProvider = true;
            final String manifestUrl = configureMpdUrlWithTime(mBaseUrlMPD, timestamp, true, null);
            getStreamMPD(gidCamera, manifestUrl, obtetraService, timestamp);
        }
    }

    public void toggleAllStreamsPlayPause()
    {
        // Without a current provider there is nothing to pause, so the play or pause action
        // toggles timeline auto progression instead.
        if (mStreamProviderCurr != null) {
             // Only a PAUSED player resumes; any other status, including loading, pauses.
             if (mAMPPlayer.getStatus() == AMPPlayerStatus.PAUSED)
            {
                getMvpView().shouldAnimatePlayingStatus();
                resumeAllStreams();
            }
            else
            {
                getMvpView().shouldAnimatePausedStatus();
                pauseAllStreams();
            }
        } else {
            //stream not ready, toggle auto progression
            toggleTimelineAutoProgression();
        }
    }

    public void pauseAllStreams(){
        if (mAMPPlayer != null)
        {
           mAMPPlayer.pause();
        }
    }

    public void resumeAllStreams(){
        mAMPPlayer.resume();
    }

    /**
     * Cancels pending resets and invalidates in-flight manifest answers before stopping and
     * dropping the streams. The providers are cleared only when a player exists, and the player
     * itself stays built for reuse.
     */
    public void stopStream(){
        mHandler.removeCallbacksAndMessages(null);
        mMpdRequestTimestamp = "-1";
        if (mAMPPlayer != null) {
            mAMPPlayer.stopAll(AMPOption.VIDEO_AND_AUDIO);
            mAMPPlayer.removeAllStreams();
            mStreamProviderCurr = null;
            mStreamProviderNext = null;
        }
        //don't clean the player
    }

    /**
     * Runs stopStream first so no reset or manifest answer lands on the cleaned player or
     * controller.
     */
    public void terminate(){

//call this to stop individual stream or when closing app
        stopStream();
        if (mAMPPlayer != null)
        {
            mAMPPlayer.clean();
        }
        if (mStreamController != null)
        {
            mStreamController.clean();
        }
    }

    /**
     * Saves the position and sets the cache key to 0, so handleTimelineInfoUpdate returns early
     * until a timeline arrives or a load is forced. The manifest cache is cleared so the next
     * start fetches fresh data.
     */
    public void handleOnStop(long playerTimestamp) {
        mTimelinePointedTime = playerTimestamp;
        mTimelineCacheKey = 0;
        mStreamProviderCache.clear();
    }

    /**
     * Moves into the next provider only when playback ended within 1000 ms of the current end and
     * the next segment starts within 1000 ms of it. With an end at 100,000, a finish at 100,400
     * and a next start at 100,800, the view enters at 101,800; a next start at 105,000 switches to
     * auto progression.
     */
    public void handleStreamFinish(long timestamp){
        if (mStreamProviderCurr != null && mStreamProviderNext != null) {
            long timeLeft = timestamp - mStreamProviderCurr.getEndtime();
            boolean useCurrStream = Math.abs(timeLeft) <= 1000;
            boolean isStreamAdjacent = Math.abs(mStreamProviderNext.getStartTime() - mStreamProviderCurr.getEndtime()) <= 1000;
            if (useCurrStream && isStreamAdjacent)
            {
                if (getMvpView() != null) {
                    getMvpView().onAutoProgressionEnteringRecordedDataAtTime(mStreamProviderNext.getStartTime() + 1000);
                }
            }
            else
            {
                startTimelineAutoProgression();
            }
        } else {
            // Could receive this during timeline auto progression.
            startTimelineAutoProgression();
        }
    }

    public Long getTimestamp() {
        // Returns 0, autoboxed, until a player exists; the bounding-box client reads time through
        // this.
        return mAMPPlayer != null ? mAMPPlayer.getTimestamp() : 0;
    }

    public Long getElapsed() {
        return mAMPPlayer.getElapsed();
    }

    public void onResetViews() {
        // The next snapshot update is then flagged for display again until the view reports a new
        // player frame.
        mHasUpdatePlayerFrame = false;
    }

    public AMPPlayerStatus getPlayerStatus(){
        return mAMPPlayer.getStatus();
    }

    /* Analytic related */

    public void checkVideoAnalyticsCapability(Site site, Camera camera, boolean isVideoAnalyticsEnable_InAppSetting) {
        // A disconnected camera is reported as unavailable without querying it or consulting the
        // toggle state.
        if (Util.isCameraConnected(camera.getGidCamera())) {
            // Only the UNKNOWN state asks the camera; once the user has switched analytics on or
            // off, that choice is applied without a new query.
            if (AnalyticsToggleState.UNKNOWN == mAnalyticsToggleState) {
                MainController.Companion.getInstance().getCameraFromSite(
                        site,
                        camera.getGidCamera().getCameraGid(),
                        (CameraInfo cameraInfo) -> {
                            // Counts as enabled when the analytics flag is set or the camera lists
                            // at least one video-analytic link.
                            isVideoAnalyticEnabledInCamera =
                                    (cameraInfo.getAnalyticsInfoMap().isAnalyticsEnable() ||
                                            cameraInfo.getLinkInfoMap().getVideoAnalytic().size() != 0);

                            if (isVideoAnalyticEnabledInCamera) {
                                // Streaming also requires the in-app setting and a non-fisheye
                                // camera; shouldStreamAnalytics is set but no metadata is loaded
                                // here.
                                if (isVideoAnalyticsEnable_InAppSetting && !camera.isFishEye()) {
                                    shouldStreamAnalytics = true;

                                    if (getMvpView() != null)
                                    {
                                        getMvpView().onVideoAnalyticsAvailable();
                                    }
                                } else {
                                    // The first argument to onVideoAnalyticsUnavailable is true
                                    // only for non-fisheye cameras, where the user could still
                                    // turn analytics on.
                                    String errorMessage = camera.isFishEye() ?
                                            "Video analytics disabled: not supported on fisheye" : "Video analytics disabled: turn off in app setting";
                                    if (getMvpView() != null)
                                    {
                                        getMvpView().onVideoAnalyticsUnavailable(!camera.isFishEye(), new ApiErrorBundle(null, errorMessage));
                                    }
                                }
                            } else {
                                if (getMvpView() != null)
                                {
                                    getMvpView().onVideoAnalyticsUnavailable(false, new ApiErrorBundle(null, "Video analytics disabled: not enable in camera"));
                                }
                            }
                        },
                        (ErrorBundle errorBundle) -> {
                            // A failed camera lookup is reported as unavailable, with the lookup's
                            // message appended.
                            if (getMvpView() != null)
                            {
                                getMvpView().onVideoAnalyticsUnavailable(false, new ApiErrorBundle(null, "Failed to check D/O capability: CameraGet failed: " + errorBundle.getErrorMessage()));
                            }
                        }
                );

            } else if (AnalyticsToggleState.ON == mAnalyticsToggleState) {
                // The user switched analytics on earlier: only the fisheye restriction is checked,
                // and the camera's capability is not queried again.
                if (!camera.isFishEye()) {
                    shouldStreamAnalytics = true;
                    if (getMvpView() != null)
                    {
                        getMvpView().onVideoAnalyticsAvailable();
                    }
                } else {
                    // In this branch isFishEye is true, so the fisheye message and a false first
                    // argument are used.
                    String errorMessage = camera.isFishEye() ?
                            "Video analytics disabled: not supported on fisheye" : "Video analytics disabled: turn off by user";
                    if (getMvpView() != null)
                    {
                        getMvpView().onVideoAnalyticsUnavailable(!camera.isFishEye(), new ApiErrorBundle(null, errorMessage));
                    }
                }
            } else {
                // OFF state: reported as unavailable, with the reason chosen by fisheye status.
                String errorMessage = camera.isFishEye() ?
                        "Video analytics disabled: not supported on fisheye" : "Video analytics disabled: turn off by user";
                if (getMvpView() != null)
                {
                    getMvpView().onVideoAnalyticsUnavailable(!camera.isFishEye(), new ApiErrorBundle(null, errorMessage));
                }
            }
        } else {
            // Camera not connected. Unable to tell if the analytics can be turned on.
            if (getMvpView() != null) {
                getMvpView().onVideoAnalyticsUnavailable(false, new ApiErrorBundle(null, "Video analytics disabled: Camera or cameraInfo is null"));
            }
        }
    }

    /**
     * Records ON even when the camera lacks analytics, so a later capability check follows the ON
     * branch.
     */
    public void switch_On_videoAnalytic(){
        mAnalyticsToggleState = AnalyticsToggleState.ON;
        if(isVideoAnalyticEnabledInCamera) {
            // Metadata loading starts only on the first switch-on; the periodic box update handler
            // is restarted on every call.
            if (!shouldStreamAnalytics) {
                shouldStreamAnalytics = true;

 // mReferenceTimetstamp will be 0 if videoAnalytic turned on before eneterRecorded (mStreamControllerListener not called in live streaming mode)
                startLoadingMetaData(mReferenceTimestamp);
            }
            mBoundingBoxClient.startUpdatingBoundingBoxesHandler();

        }
        else {
            // Called without a null check on the view.
            getMvpView().onSwitch_On_VideoAnalyticFail(new ApiErrorBundle(null, "Switch on video analytic fail: Video analytic not enable by either user or in the camera"));
        }
    }

    public void switch_Off_videoAnalytic(){
        mAnalyticsToggleState = AnalyticsToggleState.OFF;
        if (isVideoAnalyticEnabledInCamera) {
            // Stops the periodic update handler but leaves the current streaming request to
            // stopLoadingMetaData.
            mBoundingBoxClient.stopUpdatingBoundingBoxesHandler();
            shouldStreamAnalytics = false;
        } else {
            getMvpView().onSwitch_Off_VideoAnalyticFail( new ApiErrorBundle(null,"Switch off video analytic fail: Video analytic never started"));
        }
    }

    /**
     * Loads only when a view is attached, analytics streaming is on and the camera supports it.
     * The returned end timestamp drives the next prefetch in the time callbacks.
     */
    public void startLoadingMetaData(long loadingMetadataTime) {
        if (getMvpView() != null && shouldStreamAnalytics && isVideoAnalyticEnabledInCamera) {
            getMvpView().onMetaDataStart();
            mBoundingBoxLoadedEndTimestamp = mBoundingBoxClient.startStreamingBoundingBoxes(loadingMetadataTime, 0);
        }
    }

    public void stopLoadingMetaData(){
        // Zeroing the end timestamp makes the next time update request metadata again, since 0
        // minus any positive time is below the 5000 ms threshold.
        mBoundingBoxClient.stopStreamingBoundingBoxes(true, true);
        mBoundingBoxLoadedEndTimestamp = 0;
    }

 /* BoundingBox interface implementation */

    @Override
    public void onError(ApiErrorBundle apiErrorBundle) {
        // Errors from the bounding-box client go straight to the view.
        getMvpView().onMetaDataError(apiErrorBundle);
    }

    @Override
    public long getCurrentTime(GidCamera gidCamera){
        // The camera argument is ignored; the player's timestamp is returned, or 0 before a player
        // exists.
        return getTimestamp();
    }

    @Override
    public void displayBoundingBoxes(GidCamera gidCamera, BoundingBoxes boundingBoxes) {
        // Boxes arriving after the view detaches are dropped.
        if (isViewAttached()) {
            getMvpView().onMetaDataReceived(boundingBoxes.getBoxesTypePerson(), boundingBoxes.getBoxesTypeVehicle());
        }
    }

    /* Timeline related */

    public void handleTimelineProgressUpdate(long currentTimeMilli, boolean isSnapshotAvailable,
                                             boolean isUserScrolling, int viewWidth, int millisecondsPerPixel,
                                             float timelineScale) {
        // Stores the view state, then updates snapshots before timeline data. Timeline data is
        // never forced from here, so it waits for a first timeline response.
        mTimelineDuration = viewWidth;
        mTimelinePointedTime = currentTimeMilli;
        mTimelineSavedScale = timelineScale;

        handleSnapshotUpdate(currentTimeMilli, isSnapshotAvailable, isUserScrolling);
        handleTimelineInfoUpdate(currentTimeMilli, viewWidth, millisecondsPerPixel, false);
    }

    /**
     * Snaps the pointed time down to the snapshot grid. With a 60000 ms unit the step is 2000 ms,
     * so 125,300 ms gives 62 × 2000 = 124,000 ms, and every position up to 125,999 ms maps to that
     * same request.
     */
    private void handleSnapshotUpdate(long currentTimeMilli, boolean isSnapshotAvailable, boolean isUserScrolling) {
        if (isSnapshotAvailable) {
            long millisecondToRequestSnapshot = (int) mTimelineMarkerUnit / NUMBER_OF_SNAPSHOT_PER_UNIT;
            long time_iFrameOfTimeline = currentTimeMilli / millisecondToRequestSnapshot;
            long snapShotRequestTime = time_iFrameOfTimeline * millisecondToRequestSnapshot;
            // load timeline image if conditions meet
            if (mPreviousSnapshotRequestTime != snapShotRequestTime) {
                mPreviousSnapshotRequestTime = snapShotRequestTime;
                if (getMvpView() != null) {
                    getMvpView().onUpdateSnapshot(
                            snapShotRequestTime, !mHasUpdatePlayerFrame, mContainerSize);
                }
            }
        } else if (getMvpView() != null && !isUserScrolling)
        {
            getMvpView().onSnapshotUnavailable();
        }
    }

    /**
     * Keeps the view supplied with cached or newly requested timeline windows around the pointer.
     * Windows are spaced 3 view widths apart and identified by their request time, held in
     * mTimelineCacheKey.
     */
    public void  handleTimelineInfoUpdate(long currentTimeMilli, int viewWidth,
                                          int millisecondsPerPixel, boolean forceLoadTimelineInfo) {
        mTimelinePointedTime = currentTimeMilli;
        mTimelineDuration = viewWidth;

        // Timeline object API response have not been loaded
        if (0 == mTimelineCacheKey && !forceLoadTimelineInfo) {
            // A key of 0 means no timeline has arrived since the last invalidation, so there is
            // nothing to page from yet.
            return;
        }

        // should request new timeline info if request scale has changed
        if (Long.compare(mTimelineMarkerUnit, millisecondsPerPixel )!= 0 || forceLoadTimelineInfo) {
            // A scale change or forced load drops both caches and requests one window of ±2
            // widths. Current 1,000,000 with width 1000 asks for 998,000 to 1,002,000. The old key
            // is stored as the last request so an adjacent-window request that repeats it is
            // skipped.
            long previousCacheKey = mTimelineCacheKey;
            mTimelineCacheKey = 0; // Invalidate current cached timeline
            mTimelineMarkerUnit = millisecondsPerPixel;
            mDefaultTimelineCache.clear();
            mLayer_2_TimelineCache.clear();

            getMvpView().shouldLoadMoreTimelineInfo(
                    currentTimeMilli,
                    currentTimeMilli - 2 * viewWidth ,
                    currentTimeMilli + 2 * viewWidth ,
                    millisecondsPerPixel);
            mPreviousTimelineRequestTime = previousCacheKey;
        } else {
            // Logic to fetch more timeline data when user scroll close to the end of cached timeline.
            // RequestBuffer is the interval (center at pointer) to be requested from server and stored to client cache
            // RangeBuffer is the duration to allow client to switch to prefetched timeline data when scroll pass the center.
            // Default SegmentCache is the 3 * duration.
            // Default RequestBuffer is 3 * duration.
            // Default RangeBuffer is 1 * duration.
            long targetKey = mTimelineCacheKey;
            // Moves the target a whole window once the pointer is more than 2 widths from the
            // current key. Key 1,000,000, width 1000 and current 997,500 give a difference of
            // -2500, so the target becomes 997,000.
            if (currentTimeMilli - targetKey < -2 * viewWidth) {
                targetKey = mTimelineCacheKey - 3 * viewWidth;
            } else if (currentTimeMilli - targetKey > 2 * viewWidth) {
                targetKey = mTimelineCacheKey + 3 * viewWidth;
            }

            // End Case 1
            Timeline cachedTimeline_targetKey = getDefaultRecordedTimelineFromCache(targetKey);
            // A cached default window at the target that is not already current becomes the
            // current key and is shown as LAYER_1.
            if (cachedTimeline_targetKey != null
                    && cachedTimeline_targetKey.getRequestTime() != mTimelineCacheKey
                    && getMvpView() != null) {
                mTimelineCacheKey = cachedTimeline_targetKey.getRequestTime();
                getMvpView().shouldUpdateTimelineInfo(
                        cachedTimeline_targetKey, Timeline.Storage.LAYER_1);
            }

            // End Case 2
            Timeline cachedLayer2_RecordedTimeline_targetKey = getLayer_2_RecordedTimelineFromCache(targetKey);
            // The layer-2 window at the target is re-sent whenever cached, even if the key did not
            // change.
            if (getMvpView() != null && cachedLayer2_RecordedTimeline_targetKey != null) {
                getMvpView().shouldUpdateTimelineInfo(
                        cachedLayer2_RecordedTimeline_targetKey, Timeline.Storage.LAYER_2);
            }

            // Integer division: a width of 1000 uses 333, so prefetching ahead starts once the
            // pointer is more than 333 past the target.
            boolean isTimelinePointerCloseToEndUpdateTime = currentTimeMilli > targetKey + viewWidth / 3;
            boolean isTimelinePointerCloseToStartUpdateTime = currentTimeMilli < targetKey - viewWidth / 3;

            if (isTimelinePointerCloseToEndUpdateTime) {
                // get buffers' timestamps
                long bufferedRequestTime = targetKey + 3 * viewWidth;
                long boundary_start = bufferedRequestTime - 4 * viewWidth; // includes half of adjacent bufferedRequestTime
                long boundary_end = bufferedRequestTime + 4 * viewWidth; // includes half of adjacent bufferedRequestTime

                // End Case 3
                if (getMvpView() != null
                        && getDefaultRecordedTimelineFromCache(bufferedRequestTime) == null
                        && bufferedRequestTime != mPreviousTimelineRequestTime
                ) {
                    // Requested only if that window is not cached and was not the last request
                    // made.
                    getMvpView().shouldLoadMoreTimelineInfo(bufferedRequestTime, boundary_start, boundary_end, millisecondsPerPixel);
                    mPreviousTimelineRequestTime = bufferedRequestTime;
                }
            }

            if (isTimelinePointerCloseToStartUpdateTime) {
                // get buffers' timestamps
                long bufferedRequestTime = targetKey - 3 * viewWidth;
                long boundary_start = bufferedRequestTime - 4 * viewWidth; // includes half of adjacent bufferedRequestTime
                long boundary_end = bufferedRequestTime + 4 * viewWidth; // includes half of adjacent bufferedRequestTime

                // End Case 4
                if (getMvpView() != null
                        && getDefaultRecordedTimelineFromCache(bufferedRequestTime) == null
                        && bufferedRequestTime != mPreviousTimelineRequestTime
                ) {
                    getMvpView().shouldLoadMoreTimelineInfo(bufferedRequestTime, boundary_start, boundary_end, millisecondsPerPixel);
                    mPreviousTimelineRequestTime = bufferedRequestTime;
                }
            }
        }
    }

    public void setHasUpdatePlayerFrame(){
        // Called by the view once the player has drawn a frame, so later snapshot updates stop
        // asking to be shown.
        mHasUpdatePlayerFrame = true;
    }

    /**
     * Responses whose scope differs from the current marker unit belong to an older zoom level and
     * are dropped. getRecordedTimeline passes its markerUnit back as requestedScope.
     */
    public void handleGetTimelineSuccess(Timeline recordedTimeline, long requestedScope) {
        // verify scope when receiving asynchronous result
        if (requestedScope == mTimelineMarkerUnit) {
             // LAYER_2 goes to its own map; LAYER_1 and NOT_SUPPORTED both go to the default map.
             if (Timeline.Storage.LAYER_2 == recordedTimeline.getStorage()) {
                 cacheRecordedTimeline_Layer2(recordedTimeline, recordedTimeline.getRequestTime());
             } else {
                 cacheRecordedTimeline_Default(recordedTimeline, recordedTimeline.getRequestTime());
             }

            // The first response after an invalidation becomes the current key, which lets
            // handleTimelineInfoUpdate page past its early return.
            if (0 == mTimelineCacheKey) {
                mTimelineCacheKey = recordedTimeline.getRequestTime();
            }

            if (getMvpView() != null) {
                getMvpView().shouldUpdateTimelineInfo(recordedTimeline, recordedTimeline.getStorage());
            }
        } else {
            // ignore and drop this timeline data
        }
    }

    public long  getTimelineDuration( ){
        return mTimelineDuration;
    }

    public long  getTimelineMarkerUnit( ) {
         return mTimelineMarkerUnit;
    }

    public long getTimelinePointedTime(){
        return mTimelinePointedTime;
    }

    public float getTimelineSavedScale(){
        return mTimelineSavedScale;
    }

    public boolean getHasUpdatePlayerFrame() {
        return mHasUpdatePlayerFrame;
    }

    public long getCurrManifestStartTime() {
        return mStreamProviderCurr != null ? mStreamProviderCurr.getStartTime() : 0;
    }

    public long getCurrManifestCompletiontime() {
        // End time is start plus duration, or 0 without a current provider; the video error
        // mapping uses the difference to pick -2 or -10.
        return mStreamProviderCurr != null ? mStreamProviderCurr.getStartTime() +
                mStreamProviderCurr.getDuration() : 0;
    }

    public PointF getContainerSize(){
        return mContainerSize;
    }

    /**
     * Fits the stream's full resolution into the container and sends the view a centred layout
     * plus the ratio of that layout to the container. A layout of 1080×607 in a 1080×1500
     * container gives scaleX 1.0 and scaleY about 0.405.
     */
    private void updateVideoFrame(StreamProvider streamProvider) //based on fullscreen
    {
        if (streamProvider != null) {
            SizeF maxResize = new SizeF(mContainerSize.x, mContainerSize.y);
            SizeF fullResolution = new SizeF(mStreamController.getFullResolution().getWidth(),
                    mStreamController.getFullResolution().getHeight());
            SizeF scaledVideoSize = Util.getScaledSizeWithContainer(maxResize, fullResolution);
            // Density and scaled size are set on the controller before the view resizes, so both
            // work from the same dimensions.
            mStreamController.setScreenDensity(
                    ACCApplication.getCurrentActivity().getResources().getDisplayMetrics().density);
            mStreamController.setScaledVideoSize(new PointF(scaledVideoSize.getWidth(), scaledVideoSize.getHeight()));

            // The scaled size is truncated to whole pixels, and the scale ratios are computed from
            // those truncated values.
            FrameLayout.LayoutParams videoLayout = new FrameLayout.LayoutParams((int) scaledVideoSize.getWidth(), (int) scaledVideoSize.getHeight(), Gravity.CENTER);

            float scaleX = videoLayout.width / mContainerSize.x;
            float scaleY = videoLayout.height / mContainerSize.y;

            if (getMvpView() != null) {
                // Set the client layout to resize the video to the correct aspect ratio
                getMvpView().onShouldUpdatePlayerFrame(videoLayout, scaleX, scaleY);
            }
        }
    }

    public void handleDoubleTap(AMPGlSurfaceView glSurfaceView) {
        if (getMvpView() != null) {
            // The flag is flipped before measuring because getVideoContainerSize subtracts
            // different bars in fullscreen.
            if (isFullScreen) {
                isFullScreen = false;
                getMvpView().onFullScreenOff();
            } else {
                isFullScreen = true;
                getMvpView().onFullScreenOn();
            }
            mContainerSize = getVideoContainerSize(ACCApplication.getCurrentActivity());
            glSurfaceView.setContainerSize(mContainerSize);

            // Refits the current provider's video to the new container size; nothing is refitted
            // without a current provider.
            updateVideoFrame(mStreamProviderCurr);
        }
    }

    public void setIsFullScreen(boolean isFullScreen) {
        // Lets the view restore fullscreen state without sending the full-screen callbacks or
        // resizing.
        this.isFullScreen = isFullScreen;
    }

 /* audio related */

    public void startStreamingAudio(boolean isLoop){
        // Requires a current provider. A manifest without audio streams is reported as audio error
        // -7 and nothing is played.
        if (mStreamProviderCurr.getAudioStreams().isEmpty()) {
            // Error route: The audio track is missing in the manifest.
            if (getMvpView() != null) {
                getMvpView().onAudioStreamError(new AudioErrorBundle(-7, null));
            }
        } else if (isLoop) {
            // isLoop opens the audio streams with openAll; otherwise they are started with
            // playAll.
            mAMPPlayer.openAll(AMPOption.AUDIO);
        } else {
            mAMPPlayer.playAll(AMPOption.AUDIO);
        }
    }

    public void stopStreamingAudio(){
        // The view's audio-end callback follows the stop unconditionally, whether or not audio was
        // playing.
        mAMPPlayer.stopAll(AMPOption.AUDIO);
        if (getMvpView() != null) {
            getMvpView().onAudioStreamEnd();
        }
    }

    //Everytime the stream provider is updated, re-configure the stream controller
    private void updateStreams(StreamProvider streamProvider, GidCamera gidCamera) {
        // Offline cameras get error -10, and the controller is left untouched.
        if (Util.isCameraConnected(gidCamera)) {
            Site site = MainController.Companion.getInstance().getSite(new GidSite(gidCamera.getServerGid()));

            // Only a non-null provider can switch modes; null reuses the current mode and still
            // sets up from mStreamProviderCurr.
            if (streamProvider != null) {
                // Image polling is used when the provider asks for it and JPEG polling is not
                // globally disabled; otherwise playback mode is used.
                if (streamProvider.shouldFallbackToImagePolling() && !MainController.Companion.getInstance().getDisableJPEGPoll()) {
                    // The player is rebuilt only on a mode change, and analytics are turned off
                    // with the view told they are unsupported in this mode.
                    if(mAMPPlayer.getMode() != AMPPlayerMode.IMAGEPOLL) {
                        // Not currently in image polling mode.
                        initPlayerImagePolling(gidCamera, site, streamProvider);

                        shouldStreamAnalytics = false;
                        mAnalyticsToggleState = AnalyticsToggleState.UNKNOWN;
                        if (getMvpView() != null) {
                            getMvpView().onVideoAnalyticsUnavailable(false, new ApiErrorBundle(null, "Video analytics disabled: not supported on Image-polling"));
                        }
                    }
                    ((StreamControllerImagePolling)mStreamController).setStreamDuration(streamProvider.getDuration());
                } else {
                    // Returning to playback rebuilds the player and re-runs the analytics check,
                    // since image polling had reset the state to UNKNOWN.
                    if (mAMPPlayer.getMode() != AMPPlayerMode.PLAYBACK) {
                        initPlayerDefault(gidCamera);

                        Camera cameraGet = MainController.Companion.getInstance().getCamera(gidCamera);
                        checkVideoAnalyticsCapability(site, cameraGet, MainController.Companion.getInstance().isVideoAnalyticsEnabled());
                    }
                }
            }
            // Setup always uses mStreamProviderCurr; the argument only chooses the mode and is
            // what the view receives in onShouldUpdateStreams.
            if (mStreamProviderCurr.isVideoDimenSupportedByDevice()) {
                mStreamController.setupStreams(mStreamProviderCurr.getVideoStreams(), mStreamProviderCurr.getAudioStreams(), mStreamProviderCurr.getMaxResolution());
                if (getMvpView() != null)
                {
                    getMvpView().onShouldUpdateStreams(streamProvider);
                    getMvpView().onShouldUpdateDebugInfo(mStreamProviderCurr, mStreamProviderNext);
                }
            } else {
                if (getMvpView() != null)
                {
                    // Device cannot decode the provider's video size: error -9, and the controller
                    // keeps its previous streams.
                    getMvpView().onStreamError(null, new AMPPlayerErrorBundle(null, "Video size not available", -9));
                }
            }
        } else {
            // camera is offline. Not playing last snapshot.
            if (getMvpView() != null) {
                getMvpView().onStreamError(null, new AMPPlayerErrorBundle(null, "Camera offline", -10));
            }
        }
    }

    //assuming rearrange manifest command parameter order to alphabetical order: "format" -> "t" -> "t_xxx"
    private String configureMpdUrlWithTime(String baseUrl, long timeInMillis, boolean isDiff, String loadSize) {
        // Example: base "…?x=1" at time T gives "…?x=1&t=<T>&format=mpd", with any load size or
        // range inserted before "&format=mpd".
        String timeParameterizedMpdUrl = appendParameterToUrlWithTime(baseUrl, timeInMillis, isDiff, loadSize);
        return timeParameterizedMpdUrl + "&" + "format=mpd";
    }

    /**
     * The builder starts with "&t=", so url must already contain a query string. Times are
     * formatted by Util.getMediaTimeStamp, and with loadDiff the range is T ± 2500 ms.
     */
    private String appendParameterToUrlWithTime(String url, long timeInMillis, boolean loadDiff, String loadSize) {
        StringBuilder builder = new StringBuilder();
        String timeString = Util.getMediaTimeStamp(timeInMillis);

        builder.append(url);
        builder.append("&t=");
        builder.append(timeString);

        if (loadSize != null) {
            builder.append(loadSize);
        }

        if (loadDiff) {
            long diffTime = 2500;
            String maxTimeString = Util.getMediaTimeStamp(timeInMillis + diffTime);
            String minTimeString = Util.getMediaTimeStamp(timeInMillis - diffTime);

            builder.append("&t_min=");
            builder.append(minTimeString);
            builder.append("&t_max=");
            builder.append(maxTimeString);
        }
        return builder.toString();
    }

    private PointF getVideoContainerSize(Activity activity) {
        Point size = new Point();
        // Starts from the full display size; only the height is reduced, and the width is used as
        // reported.
        activity.getWindowManager().getDefaultDisplay().getSize(size);

        int statusBarSize = Util.getStatusBarSize(MainController.Companion.getInstance().getApplicationContext());
        // Fullscreen drops only the status bar. Normal mode also drops the action bar and the
        // timeline-plus-utility footer: 2200 minus 63, 147 and 400 leaves 1590.
        if (isFullScreen) {
            // Subtracting the status bar height from the screen size while the activity is in fullscreen mode
            size.y -= statusBarSize;
        } else {
            int actionBarSize = 0;
            TypedValue typedValue = new TypedValue();

            // If the theme lacks the action bar attribute, its height stays 0.
            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                actionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics());
            }
            int footerBarSize = activity.getResources().getDimensionPixelSize(R.dimen.view_reocrded_utility_timeline_height); //height of timeline and utility_bar
            // Subtracting the timelineHeight and the actionbar height from the screen size while the activity is in normal mode
            size.y -= actionBarSize + (footerBarSize) + statusBarSize;
        }
        return new PointF((float) size.x, (float) size.y);
    }

    /* Callback API Calls */

    public void getRecordedTimeline(Site site, String cameraGid, long requestedTime,
                           long requestedTimeMin, long requestedTimeMax, int markerUnit) {
        // Needs a session token and an authenticated status, with or without notification;
        // anything else fails as "Site not connected" without a request.
        if (site == null || site.getSessionToken() == null
                || !(Site.SiteStatus.AUTHENTICATED == site.getStatus()
                || Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == site.getStatus())) {
            getMvpView().onGetTimelineFail(
                        new ApiErrorBundle(null, "Site not connected"));
        } else {
            // Set before the requests go out so that handleGetTimelineSuccess accepts responses
            // carrying this marker unit.
            mTimelineMarkerUnit = markerUnit;

            // Gateways with multi-layer support get two independent requests, LAYER_1 and LAYER_2,
            // each reporting success or failure on its own; others get a single NOT_SUPPORTED
            // request.
            if (MainController.Companion.getInstance().getGateway(site.getGatewaySelected()).isTimelineMultiLayerSupported())
            {
                MainController.Companion.getInstance().getRecordedTimelineForCamera(
                        site, cameraGid, requestedTime, requestedTimeMin, requestedTimeMax,
                        Util.getTimelineScope(markerUnit), Timeline.Storage.LAYER_1,
                        (Timeline recordedTimeline) -> {
                                    if (getMvpView() != null) {
                                        // markerUnit is echoed back so the view can pass it to
                                        // handleGetTimelineSuccess as the scope check.
                                        getMvpView().onGetTimelineSuccess(recordedTimeline, markerUnit);
                                    }
                                },
                        (ErrorBundle errorBundle) -> {
                                    if (getMvpView() != null) {
                                        getMvpView().onGetTimelineFail(errorBundle);
                                    }
                                }
                );
                MainController.Companion.getInstance().getRecordedTimelineForCamera(
                        site, cameraGid, requestedTime, requestedTimeMin, requestedTimeMax,
                        Util.getTimelineScope(markerUnit), Timeline.Storage.LAYER_2,
                        (Timeline recordedTimeline) -> {
                                            if (getMvpView() != null) {
                                                getMvpView().onGetTimelineSuccess(recordedTimeline, markerUnit);
                                            }
                                        },
                        (ErrorBundle errorBundle) -> {
                                            if (getMvpView() != null) {
                                                getMvpView().onGetTimelineFail(errorBundle);
                                            }
                                        }
                );
            } else {
                MainController.Companion.getInstance().getRecordedTimelineForCamera(
                        site, cameraGid, requestedTime, requestedTimeMin, requestedTimeMax,
                        Util.getTimelineScope(markerUnit),
                        Timeline.Storage.NOT_SUPPORTED,
                        (Timeline recordedTimeline) -> {
                                        if (getMvpView() != null) {
                                            getMvpView().onGetTimelineSuccess(recordedTimeline, markerUnit);
                                        }
                                    },
                        (ErrorBundle errorBundle) -> {
                                        if (getMvpView() != null) {
                                            getMvpView().onGetTimelineFail(errorBundle);
                                        }
                                    }
                );
            }
        }
    }

/* Creation */

    private StreamControllerListener configAMPStreamControllerListener(GidCamera gidCamera){
        // Bridges controller events to the view and keeps mReferenceTimestamp and metadata loading
        // in step with playback.
        return new StreamControllerListener() {
            // The start and stop requests are left to the controller; nothing is done here.
            @Override
            public void onShouldStartStream(AMPStream ampStream, long l) {

            }

            @Override
            public void onShouldStopStream(AMPStream stream){

            }

            @Override
            public void onVideoStreamWillStart(AMPVideoStream videoStream) {
                // WebRTC-connected cameras get an RTC downloader for the stream URL before the
                // stream starts.
                if(MainController.Companion.getInstance().isConnectionWebRtcForObject(gidCamera)) {
                    RTCStreamDownloader rtcStreamDownloader = new RTCStreamDownloader(videoStream.getStreamUrl(), gidCamera);
                    videoStream.setDownloader(rtcStreamDownloader);
                }
            }

            @Override
            public void onAudioStreamWillStart(AMPAudioStream audioStream) {
                if(MainController.Companion.getInstance().isConnectionWebRtcForObject(gidCamera)) {
                    RTCStreamDownloader rtcStreamDownloader =  new RTCStreamDownloader(audioStream.getStreamUrl(), gidCamera);
                    audioStream.setDownloader(rtcStreamDownloader);
                }
            }

            @Override
            public void onTileStreamPlaying() {
                // Tile playing and tile loading map onto the view's stream-completed and
                // stream-in-progress states.
                if (getMvpView() != null) {
                    getMvpView().onUpdatingStreamCompleted();
                }
            }

            @Override
            public void onTileStreamLoading() {
                if (getMvpView() != null) {
                    getMvpView().onUpdatingStreamInprogress();
                }
            }

            @Override
            public void onVideoStreamStarting(String stream, AMPRotation rotation, Size resolution) {
                // The codec name comes from the player's info for this stream, and the frame is
                // refitted because the full resolution is now known.
                if (mAMPPlayer.getStreamInfo(stream) != null && getMvpView() != null) {
                    // Get the codec name from the player.
                    getMvpView().onCodecNameReceived(mAMPPlayer.getStreamInfo(stream).getCodec());

                    // Update layout based on maximum resolution
                    updateVideoFrame(mStreamProviderCurr);
                }
            }

            @Override
            public void onAudioStreamStarting(String stream) {
                if (getMvpView() != null) {
                    getMvpView().onAudioStreamBegin();
                }
            }

            @Override
            public void onImagePollUpdating(long time, Bitmap frame) {
                // Only positive, changed times are processed, so repeated frames for one timestamp
                // do not reach the view.
                if (time > 0 && mReferenceTimestamp != time) {
                    mReferenceTimestamp = time;
                    if (getMvpView() != null) {
                        // Frames are scaled to the container before display, since image-polling
                        // mode does not draw through the GL view.
                        frame = AMPUtil.getScaledBitmap(frame, new SizeF(mContainerSize.x, mContainerSize.y));
                        getMvpView().onImagePollUpdating(frame, time);
                    }
                    // Prefetch: with boxes loaded to 60,000 and time at 56,000, 4000 is below
                    // 5000, so loading resumes from max(60,000, 56,000) = 60,000.
                    if (shouldStreamAnalytics && mBoundingBoxLoadedEndTimestamp - time < BOUNDING_BOX_TIME_TO_DOWNLOAD_BEFORE_END_MS) {
                        long startTimeMS = Math.max(mBoundingBoxLoadedEndTimestamp, mReferenceTimestamp);
                        startLoadingMetaData(startTimeMS);
                    }
                }
            }

            @Override
            public void onStreamStatusUpdate(AMPPlayerStatus ampPlayerStatus) {
                if (getMvpView() != null) {
                    getMvpView().onShouldUpdatePlayerStatus(ampPlayerStatus);
                }
            }

            @Override
            public void onStreamTimeUpdate(long time, long packetCacheCap, long frameCacheCap) {
                // Same change filter as image polling; the view gets the time only while the
                // player is PLAYING.
                if (time > 0 && mReferenceTimestamp != time) {
                    mReferenceTimestamp = time;
                    if (getMvpView() != null && mAMPPlayer.getStatus() == AMPPlayerStatus.PLAYING) {
                        getMvpView().onShouldUpdateTimestamp(time, packetCacheCap, frameCacheCap, false);
                    }

                    // Same metadata prefetch rule as for image-polling frames.
                    if (shouldStreamAnalytics && mBoundingBoxLoadedEndTimestamp - time < BOUNDING_BOX_TIME_TO_DOWNLOAD_BEFORE_END_MS) {
                        long startTimeMS = Math.max(mBoundingBoxLoadedEndTimestamp, mReferenceTimestamp);
                        startLoadingMetaData(startTimeMS);
                    }
                }
            }

            // Turns player errors into view error codes. A response code of 0 uses the custom
            // code: 4 gives -9, 3 gives -2 when the current manifest has a positive duration and
            // -10 otherwise, anything else -3. HTTP 400, 401, 403 and 404 give -3; 8 and the large
            // negative code give -4; 415 gives -2 or -10 by the same duration rule; all others -1.
            @Override
            public void onVideoStreamError(String tag, AMPError ampError) {
                AMPPlayerErrorBundle ampErrorBundle;
                long manifestStartTime = getCurrManifestStartTime();
                long manifestDuration = getCurrManifestCompletiontime() - manifestStartTime;
                switch (ampError.getResponseCode()) {
                    case 0:
                        switch (ampError.getCustomCode()) {
                            case 4:
                                ampErrorBundle = new AMPPlayerErrorBundle(ampError, ampError.getLocalizedMessage(),
                                        -9);
                                break;

                            case 3:
                                int errorCode = manifestDuration > 0 ? // If future stream is available
                                        -2 : -10;
                                ampErrorBundle = new AMPPlayerErrorBundle(ampError, ampError.getLocalizedMessage(), errorCode);
                                break;

                            default:
                                ampErrorBundle = new AMPPlayerErrorBundle(ampError, ampError.getLocalizedMessage(),
                                        -3);
                        }
                        break;

                    case 400: //bad request
                        Exception e400 = new HttpDataSource.InvalidResponseCodeException(400, null, null);
                        ampErrorBundle = new AMPPlayerErrorBundle(e400, e400.getLocalizedMessage(), -3);
                        break;

                    case 401: //unauthorized
                        Exception e401 = new HttpDataSource.InvalidResponseCodeException(401, null, null);
                        ampErrorBundle = new AMPPlayerErrorBundle(e401, e401.getLocalizedMessage(), -3);
                        break;

                    case 403: //forbidden
                        Exception e403 = new HttpDataSource.InvalidResponseCodeException(403, null, null);
                        ampErrorBundle = new AMPPlayerErrorBundle(e403, e403.getLocalizedMessage(), -3);
                        break;

                    case 404: //not found
                        Exception e404 = new HttpDataSource.InvalidResponseCodeException(404, null, null);
                        ampErrorBundle = new AMPPlayerErrorBundle(e404, e404.getLocalizedMessage(), -3);
                        break;

                    case 8:
                    case -541478725:
                        Exception eEndOfFile = new Exception(ampError.toString());
                        ampErrorBundle = new AMPPlayerErrorBundle(eEndOfFile, eEndOfFile.getLocalizedMessage(), -4);
                        break;

                    case 415:
                        Exception e415 = new HttpDataSource.InvalidResponseCodeException(415, null, null);
                        ampErrorBundle = manifestDuration > 0 ? // If future stream is available
                                new AMPPlayerErrorBundle(e415, e415.getLocalizedMessage(), -2) :
                                new AMPPlayerErrorBundle(e415, e415.getLocalizedMessage(), -10);
                        break;

                    default:
                        Exception eOther = new Exception(ampError.toString());
                        ampErrorBundle = new AMPPlayerErrorBundle(eOther, eOther.getLocalizedMessage(), -1);
                }
                if (getMvpView() != null) {
                    // Sent with a null tag, whatever stream reported the error.
                    getMvpView().onStreamError(null, ampErrorBundle);
                }
            }

            @Override
            public void onAudioStreamError(String stream, AMPError ampError) {
                if (getMvpView() != null) {
                    // Every audio stream error reaches the view as audio error -8, without the
                    // player's details.
                    getMvpView().onAudioStreamError(new AudioErrorBundle(-8, null));
                }
            }
        };
    }

    /**
     * Discards the old player and controller, then builds an image-polling player backed by the
     * camera server's API client. Its controller uses the site session token and container size,
     * and its full resolution is the container size, so updateVideoFrame fits it exactly.
     */
    private void initPlayerImagePolling(GidCamera gidCamera, Site site, StreamProvider streamProvider) {
        if (mAMPPlayer != null) {
            mAMPPlayer.clean();
        }
        if (mStreamController != null) {
            mStreamController.clean();
        }
        mAMPPlayer = new AMPPlayer(AMPPlayerMode.IMAGEPOLL,
                new AMPImageRepositoryImpl(MainController.Companion.getInstance().getAPIClient(MainController.Companion.getInstance().getSite(gidCamera).getGidServer())));
        mStreamController = new StreamControllerImagePolling(mAMPPlayer, gidCamera.getCameraGid(), site.getSessionToken(), new Point((int) mContainerSize.x, (int) mContainerSize.y), Util.getStreamQuality());

        ((StreamControllerImagePolling)mStreamController).setStreamDuration(streamProvider.getDuration());
        mStreamController.setFullResolution(new Size((int)mContainerSize.x, (int)mContainerSize.y));
        mStreamController.setListener(mStreamControllerListener);
    }

    /**
     * Discards the old player and controller, then builds a playback player drawing into
     * mGLSurfaceView. That view must already be set, which initPlayer does before calling this.
     */
    private void initPlayerDefault(GidCamera gidCamera) {
        if (mAMPPlayer != null) {
            mAMPPlayer.clean();
        }
        if (mStreamController != null) {
            mStreamController.clean();
        }
        // Perspective comes from the camera's configuration and is applied to the view before the
        // player is attached.
        mGLSurfaceView.updatePerspective(
                Util.getAMPCameraPerspective(MainController.Companion.getInstance().getCamera(gidCamera).getCameraPerspective()));
        mAMPPlayer = new AMPPlayer(AMPPlayerMode.PLAYBACK, null);
        mAMPPlayer.setPlayerView(mGLSurfaceView);
        mStreamController = new StreamControllerHDSM(
                mAMPPlayer,
                mBaseStreamingUrl,
                new Point((int) mContainerSize.x, (int) mContainerSize.y),
                Util.getStreamQuality());
        Camera cameraGet = MainController.Companion.getInstance().getCamera(gidCamera);
        // The fisheye flag goes to the controller, and the same camera lookup decides analytics
        // support.
        mStreamController.setFishEye(cameraGet.isFishEye());

        mStreamController.setListener(mStreamControllerListener);
        // The container size is pushed to the view so its projection matches the measured area.
        mGLSurfaceView.setContainerSize(mContainerSize);
    }

//cache functions

    public void cacheRecordedTimeline_Default(Timeline recordedTimeline, long requestTime) {
        // A second timeline with the same request time replaces the first.
        mDefaultTimelineCache.put(requestTime, recordedTimeline);
    }

    public void cacheRecordedTimeline_Layer2(Timeline recordedTimeline_Layer2, long requestTime) {
        mLayer_2_TimelineCache.put(requestTime, recordedTimeline_Layer2);
    }

    /**
     * Returns null when no window is stored for exactly that request time;
     * handleTimelineInfoUpdate treats null as a cue to request it.
     */
    public Timeline getDefaultRecordedTimelineFromCache(long requestTime) {
        return mDefaultTimelineCache.get(requestTime);
    }

    public Timeline getLayer_2_RecordedTimelineFromCache(long requestTime) {
        return mLayer_2_TimelineCache.get(requestTime);
    }

}
