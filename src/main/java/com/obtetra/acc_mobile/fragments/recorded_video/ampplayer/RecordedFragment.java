/*
 * Plays a recorded clip from one camera inside a CameraStreamActivity. It provides a seek bar,
 * backward and forward extension of the clip, snapshot previews while scrubbing, and optional
 * analytics bounding boxes. The fragment is the view side of a presenter: it builds stream URLs,
 * reacts to presenter callbacks about player status, timestamps, frames and metadata, and forwards
 * user actions back to the presenter. Timing is shared across methods through a fixed default
 * start, a movable start that is the seek bar's origin, an end, a requested position and the
 * player's absolute time. A handler that holds the activity weakly runs self-reposting progress
 * and bounding-box loops, and event-bus handlers react to site and network changes between onStart
 * and onStop.
 */
package com.obtetra.acc_mobile.fragments.recorded_video.ampplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SizeF;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.Settings;
import com.obtetra.acc_mobile.commons.stream.RecordedVideoUtilityView;
import com.obtetra.acc_mobile.commons.stream.RecordedVideoUtilityViewListener;
import com.obtetra.acc_mobile.commons.stream.StreamBaseFragment;
import com.obtetra.acc_mobile.commons.stream.StreamMetaView;
import com.obtetra.acc_mobile.data.events.notification.ConnectivityEvent;
import com.obtetra.acc_mobile.data.events.notification.SiteStatusEvent;
import com.obtetra.acc_mobile.data.gid.GidCamera;
import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.data.objects.Gateway;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.exception.ErrorBundle;
import com.obtetra.acc_mobile.models.response.StreamMetaInfo;
import com.obtetra.acc_mobile.networks.rest.ObtetraService;
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler;
import com.obtetra.acc_mobile.utils.DeviceUtil;
import com.obtetra.acc_mobile.utils.LogUtils;
import com.obtetra.acc_mobile.utils.Util;
import com.obtetra.libampplayer.AMPCameraPerspective;
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus;
import com.obtetra.libampplayer.AMPPlayerView.AMPGlSurfaceView;
import com.obtetra.libampplayer.AMPPlayerView.AMPPlayerView;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

import retrofit2.Call;

/**
 * A fragment that renders recorded stream from a designated camera.
 */
public class RecordedFragment extends StreamBaseFragment implements RecordedFragmentMvpView {
    /**
     * Keys for the argument bundle that newInstance writes and onCreate reads back.
     */
    private static final String SITE_ID = "site_id";
    private static final String CAMERA_ID = "camera_id";
    private static final String RECORDED_START_TIME = "recorded_start_time";
    private static final String RECORDED_DURATION = "recorded_duration";
    /**
     * Placeholder ids used when the fragment is created without an argument bundle.
     */
    private static final String INVALID_SITE_ID = "invalid_site_id";
    private static final String INVALID_CAMERA_ID = "invalid_camera_id";
    /**
     * Clip length in milliseconds when no duration argument is given; a start of 10:00:00 then
     * gives an end of 10:00:06.
     */
    private static final int DEFAULT_RECORDED_DURATION_MS = 6000;
    /**
     * Loop periods and delays in milliseconds: the progress loop re-posts itself every 500 ms, the
     * bounding-box loop every 50 ms, and drawn boxes are cleared 1000 ms after the last draw
     * request while playing.
     */
    private static final int HANDLER_INTERVAL_UPDATE_PROGRESS_MS = 500;
    private static final int CLEAR_BOUNDING_BOX_INTERVAL = 1000;
    private static final int HANDLER_INTERVAL_UPDATE_BOUNDING_BOX_MS = 50;
    private static final int MILLISECONDS_PER_SECOND = 1000;
    /**
     * HTTP response codes compared against the stream exception's responseCode in
     * handleStreamErrorInvalidResponseCodeException.
     */
    private static final int STREAM_ERROR_DEFAULT = 404;
    private static final int STREAM_ERROR_INVALID_CODEC = 415;
    private static final int STREAM_ERROR_SITE_DISCONNECTED = 500;
    private static final int STREAM_ERROR_NOT_AVAILABLE = 410;
    private static final int STREAM_ERROR_INVALID_SESSION = 401;
    private static final int INVALID_VIDEO_SOURCE_DIMENSION = -1;
    /**
     * Handler message codes. The two LOOP codes make ACCHandler re-post the same message after its
     * interval until the message is removed; the other two run a single update.
     */
    private static final int UPDATE_PROGRESS_LOOP = 0;
    private static final int UPDATE_BOUNDING_BOX_LOOP = 1;
    private static final int UPDATE_PROGRESS = 2;
    private static final int UPDATE_BOUNDING_BOX = 3;
    private LogUtils mLogger;

    /**
     * Backing buffer for mFormatter. stringForTime clears it before each use, because Formatter
     * appends to it and the label would otherwise grow with every call.
     */
    private StringBuilder mFormatBuilder;
    private TextView mErrorStateTitle;
    private TextView mErrorStateTapToRetry;
    private RecordedVideoUtilityView mMediaPlayerControls;
    private FrameLayout mErrorStateOverlay;
    private ProgressBar mProgressBar;
    private LinearLayout mTimestampContainer;
    private TextView mTimestamp;
    private AMPGlSurfaceView mAMPGlSurfaceView;
    private ImageView mSnapshotOverlay;
    private FrameLayout mRootView;

    /**
     * False after a cached snapshot was shown, so that a snapshot response still in flight is
     * cached but not drawn over it; onStopTrackingTouch also shows the spinner while it is false.
     */
    private boolean shouldDisplayImage;
    /**
     * Gate that allows one snapshot request at a time. It is cleared when a request is sent and
     * set again on response, on error, or when the activity is gone. Requests made while it is
     * false are dropped, not queued.
     */
    private boolean shouldRequestNextSnapshot;
    /**
     * The user's play or pause intent, passed to every stream load so a reload keeps the same
     * state. It starts true so the clip opens paused, and onPause does not change it.
     */
    private boolean mShouldPause;
    private boolean isFullScreen;
    /**
     * Cleared only in onCreate. Once set, configureStreamUri adds the ",c" size suffix whatever
     * the diagonal comparison gives.
     */
    private boolean useCommaC; //only try using ",c" once

    /**
     * Created in onAttach and nulled in onDetach. Each helper that posts to it checks for null, so
     * posts after detach are silently dropped.
     */
    private Handler mHandler;
    private String mCameraId;
    private String mSiteId;
    private GidCamera mCameraGid;
    /**
     * Gateway media URL without quality, size or time; configureStreamUri appends those per
     * player. It stays empty until a gateway with a protocol is found.
     */
    private String mBaseStreamUrl;

    /**
     * mDefaultStartTime stays at the argument start. mStartTime is the seek bar's zero and moves
     * earlier with each rewind extension. mEndTime moves later with each fast-forward extension. A
     * seek bar progress p stands for mStartTime plus p milliseconds.
     */
    private DateTime mDefaultStartTime;
    private DateTime mStartTime;
    private DateTime mEndTime;
    /**
     * Set as a side effect of configureRecordedVideoBaseUrl to mStartTime plus the offset passed
     * in.
     */
    private DateTime mRequestTime; //Need to capture the intended location of the slider when the user stops dragging.
    /**
     * Where the current load began, in milliseconds relative to mDefaultStartTime, and negative
     * after loading before it. Adding the presenter's elapsed time gives the playback position on
     * the same scale.
     */
    private long mVideoPositionOffset;
    /**
     * Absolute epoch milliseconds of the displayed position. It is appended as the t parameter of
     * stream URIs and passed to every reload.
     */
    private long mPlayerTimeInMs;

    private RecordedFragmentPresenter mPresenter;
    private Formatter mFormatter;
    private EventBus mEventBus;
    private CameraStreamActivity.OnStreamFragmentInteractionListener mListener;
    /**
     * Seek bar maximum in milliseconds; each rewind or fast-forward extension adds its amount.
     */
    private int mRecordedDuration;
    /**
     * Extension amounts reported by the availability checks. They stay 0 until a check succeeds
     * and are reset to 0 once applied.
     */
    private int mRewindAmount_MS;
    private int mFastForwardAmount_MS;
    private Site mSite;

    /**
     * True while the user drags the seek bar. onShouldUpdateTimestamp skips its updates meanwhile
     * so that playback does not move the thumb under the finger.
     */
    private boolean mIsProgressUpdating;

    //meta data
    private StreamMetaView mStreamMetaView;
    /**
     * Single-thread executor, so bounding-box requests triggered by shouldUpdateMetadata run one
     * after another away from the caller's thread.
     */
    private ExecutorService mUpdateMetadataExecutorService;
    /**
     * Diagonal of the camera's default source size, compared with the screen diagonal in
     * configureStreamUri.
     */
    private float mPrimaryStreamDiagonal;
    /**
     * Snapshot bitmaps keyed by the DateTime string of their time, sized in kilobytes.
     */
    private LruCache<String, Bitmap> mSnapshotCache;
    private ObtetraService mObtetraService;

    /**
     * Built once in onCreate, so the same instance can be removed from the handler before it is
     * posted again.
     */
    private Runnable mDrawBoundingBoxRunnable;
    private Runnable mClearSurfaceRunnable;
    long mPreviousPlaybackProgress;

    /**
     * Tells the extension query whether to look before mStartTime or after mEndTime.
     */
    public enum ExtendedVideoType {
        PREVIOUS, NEXT
    }

    /**
     * Use this factory method to create a new instance of RecordedFragment that will play recorded video at the given start time
     * and duration
     */
    public static RecordedFragment newInstance(String siteId, String cameraId, DateTime recordedStartTime, int duration) {
        // The start time is stored as a Serializable, and onCreate casts it back to DateTime.
        RecordedFragment fragment = new RecordedFragment();
        Bundle args = new Bundle();
        args.putString(SITE_ID, siteId);
        args.putString(CAMERA_ID, cameraId);
        args.putInt(RECORDED_DURATION, duration);
        args.putSerializable(RECORDED_START_TIME, recordedStartTime);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Required empty public constructor
     */
    public RecordedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String siteId;
        String cameraId;
        DateTime recordedStartTime;

        // Used when there is no argument bundle at all; getInt supplies the same default when only
        // the key is missing.
        int duration = DEFAULT_RECORDED_DURATION_MS;

        if (getArguments() != null) {
            siteId = getArguments().getString(SITE_ID);
            cameraId = getArguments().getString(CAMERA_ID);
            recordedStartTime = (DateTime) getArguments().getSerializable(RECORDED_START_TIME);
            duration = getArguments().getInt(RECORDED_DURATION, DEFAULT_RECORDED_DURATION_MS);
        } else {
            // Without arguments the ids are placeholders and the clip starts at the current time.
            siteId = INVALID_SITE_ID;
            cameraId = INVALID_CAMERA_ID;
            recordedStartTime = DateTime.now();
        }

        mSiteId = siteId;
        mCameraId = cameraId;
        // Used for snapshot requests and for the fisheye lookup in configureUi.
        mCameraGid = new GidCamera(new GidSite(mSiteId), mCameraId);
        mDefaultStartTime = recordedStartTime;
        // Start, request and player time all begin at the default start, so offset 0 and seek bar
        // position 0 coincide at first.
        mStartTime = new DateTime(mDefaultStartTime);
        mRequestTime = new DateTime(mStartTime);
        // End of the initial clip, for example 10:00:00 plus 6000 ms gives 10:00:06.
        mEndTime = mDefaultStartTime.plusMillis(duration);
        mPlayerTimeInMs = mDefaultStartTime.getMillis();
        mRecordedDuration = duration;
        mVideoPositionOffset = 0;
        mIsProgressUpdating = false;

        mPresenter = new RecordedFragmentPresenter();
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        mBaseStreamUrl = "";
        mPreviousPlaybackProgress = 0;
        shouldRequestNextSnapshot = true;
        shouldDisplayImage = true;
        isFullScreen = false;
        useCommaC = false;
        mShouldPause = true;

        mLogger = LogUtils.getLogger(getClass());
        mEventBus = EventBus.getDefault();

        mSnapshotCache = configureImageCache();
        mUpdateMetadataExecutorService = Executors.newSingleThreadExecutor();
        mDrawBoundingBoxRunnable = configureDrawBoundingBoxRunnable();
        mClearSurfaceRunnable = configureClearSurfaceRunnable();

        // Retaining the instance keeps every field across activity recreation. onCreate therefore
        // runs once, and state such as useCommaC and the extended timeline survives, while only
        // the views are rebuilt in onCreateView.
        setHasOptionsMenu(true);

        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the stream and detaches the presenter, then clears any drawn boxes.
        mPresenter.stopStream();
        mPresenter.detachView();
        mStreamMetaView.clearSurface();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_recorded_stream, container, false);
        // configureUi binds the views and attaches the presenter, which onStart and the presenter
        // callbacks rely on.
        configureUi(v);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a CameraStreamActivity, otherwise the cast throws ClassCastException.
        // The handler holds the activity only through a weak reference.
        mHandler = new ACCHandler((CameraStreamActivity) context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mHandler = null;
        // Cached snapshots are released on detach; the nulled handler turns later posts into
        // no-ops.
        mSnapshotCache.evictAll();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the event handlers run only while the
        // fragment is started.
        mEventBus.register(this);
        // The checks run in order: network up, site and camera known, gateway selected, gateway
        // connected, site authenticated. Only when all pass is the URL built and the player
        // started through showPreviewSnapshot; each failure shows an error without retry.
        if (Util.isNetworkAvailable()) {
            mSite = MainController.Companion.getInstance().getSite(new GidSite(mSiteId));
            Camera camera = MainController.Companion.getInstance().getCamera(new GidCamera(new GidSite(mSiteId), mCameraId));
            if (camera != null && mSite != null) {
                if (mSite.getGatewaySelected() != null) {
                    Gateway siteGateway = MainController.Companion.getInstance().getGateway(mSite.getGatewaySelected());
                    if (siteGateway != null && siteGateway.getStatus() == Gateway.GatewayStatus.connected) {
                        Site.SiteStatus siteStatus = mSite.getStatus();
                        if (siteStatus == Site.SiteStatus.AUTHENTICATED ||
                                siteStatus == Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION) {
                            mObtetraService = siteGateway.getObtetraService();
                            mPrimaryStreamDiagonal = computePrimaryStreamDiagonal(mCameraId, mSiteId);
                            // The offset argument is in seek bar units, mVideoPositionOffset plus
                            // (default start minus start). On the first start both are 0, so the
                            // request equals mStartTime. After onStop saved 4000 with the start
                            // 15000 ms before the default, playback resumes at progress 19000.
                            mBaseStreamUrl = configureRecordedVideoBaseUrl(mSite.getGatewaySelected(), mSite.getSessionToken(), mCameraId, mVideoPositionOffset + mDefaultStartTime.getMillis() - mStartTime.getMillis());
                            mPresenter.checkVideoAnalyticsCapability(camera, Settings.getVideoAnalyticsEnable(getActivity()));
                            // Needs mSite, so it has to follow its assignment above.
                            checkExtendedVideoAvailability();
                            showPreviewSnapshot();
                        } else {
                            showErrorState(getString(R.string.fragment_camera_live_error_text_site), false);
                        }
                    } else {
                        showErrorState(getString(R.string.fragment_camera_live_error_text_site), false);
                    }
                } else {
                    showErrorState(getString(R.string.fragment_camera_live_error_text_site), false);
                }
            } else {
                // When the site is null the site message is shown, otherwise the camera is the
                // missing piece.
                showErrorState((mSite == null) ? getString(R.string.fragment_camera_live_error_text_site) : getString(R.string.fragment_camera_live_error_text_camera), false);
            }
        } else {
            showErrorState(getString(R.string.fragment_camera_live_error_text_network), false);
            mLogger.warn("Could not play video, network is down");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // stopVideo stores the seek position into mVideoPositionOffset before stopping, which the
        // next onStart uses. Removing all messages ends both handler loops.
        stopVideo();
        removeAllCallbacksAndMessages();
        mEventBus.unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing false leaves mShouldPause as the user set it, so a later reload restores that
        // choice.
        pauseVideo(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // While hidden, the GL surface is stopped and detached. On showing again it is
            // re-added at index 0 so it sits beneath the overlays, then reloaded at the saved
            // player time and pause state.
            stopVideo();
            mRootView.removeView(mAMPGlSurfaceView);
        } else {
            if (mAMPGlSurfaceView.getParent() == null) {
                mRootView.addView(mAMPGlSurfaceView, 0);
            }
            mPresenter.reloadPlayer(mAMPGlSurfaceView.getContentRect(), //content rectangle
                    mAMPGlSurfaceView.getContentOffset(), //content offset
                    mAMPGlSurfaceView.getScaleValue(), //scale
                    mBaseStreamUrl,  //base url
                    mPlayerTimeInMs, //time
                    mShouldPause); //paused
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_recorded_video, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The go-to-live item is consumed even when no listener is set.
        if (item.getItemId() == R.id.menu_rec_action_go_to_live) {
            if (mListener != null) {
                mListener.onRecordedActionGotoLiveButtonClick();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void enableFullScreenMode(boolean init) {
        // Only the visibility of controls and timestamp changes. isFullScreen is remembered so
        // configureUi can reapply the mode after the view is rebuilt.
        isFullScreen = true;
        mMediaPlayerControls.setVisibility(View.INVISIBLE);
        mTimestampContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void disableFullScreenMode(boolean init) {
        isFullScreen = false;
        mMediaPlayerControls.setVisibility(View.VISIBLE);
        mTimestampContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void setStreamFragmentInteractionListener(CameraStreamActivity.OnStreamFragmentInteractionListener listener) {
        mListener = listener;
    }

    @Override
    public void onVideoAnalyticsAvailable() {
        // Turns the button on, enables analytics in the presenter, and starts loading metadata
        // from 3 s before the request time.
        mMediaPlayerControls.videoAnalyticButton_On();
        mPresenter.switch_On_videoAnalytic();
        metaDataLoadingStart();
    }

    @Override
    public void onVideoAnalyticsUnavailable(boolean shouldShowToggle, ErrorBundle errorBundle) {
        // shouldShowToggle decides whether the user can still switch analytics on by hand.
        mMediaPlayerControls.videoAnalyticButton_Off();
        mMediaPlayerControls.setAnalyticToggleVisibility(shouldShowToggle);
        mLogger.info(errorBundle.getErrorMessage());
    }

    @Override
    public void onSwitch_On_VideoAnalyticFail(ErrorBundle errorBundle) {
        // A failed switch puts the button back in the state it had before the attempt.
        mLogger.warn(errorBundle.getErrorMessage());
        mMediaPlayerControls.videoAnalyticButton_Off();
    }

    @Override
    public void onSwitch_Off_VideoAnalyticFail(ErrorBundle errorBundle) {
        mLogger.warn(errorBundle.getErrorMessage());
        mMediaPlayerControls.videoAnalyticButton_On();
    }

    @Override
    public void onStartLoadingMetaDataSuccess(StreamMetaInfo streamMetaInfo, Call<ResponseBody> call, long requestTime, long cacheEndTime) {
        // Results of the initial load go into the cache with the flag false; update results in
        // onUpdatingMetaDataCacheSuccess pass true.
        mPresenter.cacheMetaData(streamMetaInfo, call, false, requestTime, cacheEndTime); //add to cache started at requestTime
    }

    @Override
    public void onStartLoadingMetaDataFail(ErrorBundle errorBundle) {
        mLogger.warn(errorBundle.getErrorMessage());
    }

    @Override
    public void onFinishLoadingMetaData(Call<ResponseBody> finishedCall, String message) {
        mLogger.info(message);
        // The finished call is handed back to the presenter to stop it.
        mPresenter.stopLoadingMetaData(finishedCall);
    }

    @Override
    public void onStopLoadingMetaDataSuccess(String message) {
        mLogger.info(message);
    }

    @Override
    public void onStopLoadingMetaDataFail(ErrorBundle errorBundle) {
        mLogger.warn(errorBundle.getErrorMessage());
    }

    @Override
    public void onCacheMetaDataSuccess(String message) {
        mLogger.info(message);
    }

    @Override
    public void onCacheMetaDataFail(ErrorBundle errorBundle) {
        mLogger.warn(errorBundle.getErrorMessage());
    }

    @Override
    public void onGetBoundingBoxesSuccess(ArrayList<RectF> personBoundingBoxes, ArrayList<RectF> vehicleBoundingBoxes, long requestTime) {
        // postInvalidate may be called from any thread, so the redraw is requested whatever thread
        // delivers this callback.
        mStreamMetaView.setBoxes(personBoundingBoxes, vehicleBoundingBoxes);
        mStreamMetaView.postInvalidate();
    }

    @Override
    public void onGetBoundingBoxFail(ErrorBundle errorBundle) {
        mLogger.warn(errorBundle.getErrorMessage());
    }

    @Override
    public void onUpdatingMetaDataCacheSuccess(StreamMetaInfo streamMetaInfo, Call<ResponseBody> call, long metadataStartTime, long metadataEndTime) {
        mPresenter.cacheMetaData(streamMetaInfo, call, true, metadataStartTime, metadataEndTime);
    }

    @Override
    public void onUpdatingMetaDataCacheFail(ErrorBundle errorBundle) {
        mLogger.warn(errorBundle.getErrorMessage());
    }

    @Override
    public void onFinishUpdatingMetaDataCache(Call<ResponseBody> finishedCall, String message) {
        mLogger.info(message);
        mPresenter.stopUpdatingMetaData(finishedCall);
    }

    @Override
    public void onStopUpdatingMetaDataSuccess(String message) {
        mLogger.info(message);
    }

    @Override
    public void onStopUpdatingMetaDataFail(ErrorBundle errorBundle) {
        mLogger.warn(errorBundle.getErrorMessage());
    }

    @Override
    public void shouldStartBoundingBoxLoop(boolean loadMetaData) {
        // Pending loop messages are removed before sending, so only one loop chain exists; without
        // this each call would add another chain re-posting every 50 ms. The one-shot message
        // draws boxes at once, before the loop's first tick.
        if (loadMetaData){
            metaDataLoadingStart();
        }
        removeMessagesFromHandler(UPDATE_BOUNDING_BOX_LOOP);
        sendMessageToHandler(UPDATE_BOUNDING_BOX);
        sendMessageToHandler(UPDATE_BOUNDING_BOX_LOOP);
    }

    @Override
    public void shouldPauseBoundingBoxLoop() {
        removeMessagesFromHandler(UPDATE_BOUNDING_BOX_LOOP);
    }

    @Override
    public void shouldStartPlayerStatusLoop() {
        // Pan and zoom come back when playback status is tracked again; showSnapshotView turns
        // them off.
        mAMPGlSurfaceView.setAllowPanAndZoom(true);
        removeMessagesFromHandler(UPDATE_PROGRESS_LOOP);
        sendMessageToHandler(UPDATE_PROGRESS_LOOP);
    }

    @Override
    public void shouldPausePlayerStatusLoop() {
        // Removing the queued loop message stops the chain, because the next one is only posted
        // when a loop message is handled.
        removeMessagesFromHandler(UPDATE_PROGRESS_LOOP);
    }

    @Override
    public void shouldDrawBoundingBoxOnFrame() {
        // One-shot draw for the current frame, without starting the loop.
        sendMessageToHandler(UPDATE_BOUNDING_BOX);
    }

    @Override
    public void onShouldUpdatePlayerFrame(FrameLayout.LayoutParams layoutParams, float xAxisScaling, float yAxisScaling, boolean shouldInitPlayer) {
        if (getActivity() != null) {
            // With shouldInitPlayer the stream starts with the surface's current geometry, time
            // and pause state. Otherwise the new scaling is applied on the UI thread, the surface
            // is made visible with alpha 1, and the meta view gets the video size so boxes line up
            // with the picture.
            if (shouldInitPlayer) {
                mPresenter.playStream(mAMPGlSurfaceView.getContentRect(), //content rectangle
                        mAMPGlSurfaceView.getContentOffset(), //content offset
                        mAMPGlSurfaceView.getScaleValue(), //scale
                        mBaseStreamUrl,  //base url
                        mPlayerTimeInMs, //time
                        mShouldPause); //paused
            } else {
                getActivity().runOnUiThread(() -> {
                    mAMPGlSurfaceView.setupMatrix(xAxisScaling, yAxisScaling);
                    mAMPGlSurfaceView.updateVideoSize(layoutParams.width, layoutParams.height);
                    mAMPGlSurfaceView.setAlpha(1);
                    mStreamMetaView.setLayoutParams(layoutParams);
                    mStreamMetaView.setDimension(layoutParams.width, layoutParams.height);
                });
            }
        }
    }

    @Override
    public void shouldUpdateVideoProgress() {
        // do nothing
    }

    @Override
    public void onShouldUpdateTimestamp(long timestamp) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // A zero timestamp is ignored, and nothing is updated while the user drags.
                if (timestamp != 0 && !mIsProgressUpdating) {
                    // currentTime is relative to the default start and totalSeekTime is in seek
                    // bar units. Example: start 15000 ms before the default, offset -10000 and
                    // elapsed 2000 give currentTime -8000 (label "-00:08") and totalSeekTime 7000.
                    int currentTime = (int) (mVideoPositionOffset + mPresenter.getElapsed());
                    int totalSeekTime = (int) (mDefaultStartTime.getMillis() - mStartTime.getMillis() + currentTime);
                    mPlayerTimeInMs = timestamp;
                    dismissSnapshotView();
                    mMediaPlayerControls.setMaxSeekBarValue(mRecordedDuration);
                    mMediaPlayerControls.setProgress(totalSeekTime);
                    mMediaPlayerControls.updateStartTimeLabel(stringForTime(currentTime));
                    updateTimestamp(Util.getVideoTimeStampFromMilisecond(timestamp));
                    // The end is detected by a seek position past the maximum or by the absolute
                    // time reaching mEndTime. The label is pinned to the end: duration 21000 with
                    // the start 15000 ms early gives 6000, shown as "00:06".
                    if (totalSeekTime > mRecordedDuration || timestamp >= mEndTime.getMillis()) {
                        mPresenter.pauseAllStreams();
                        mMediaPlayerControls.updateStartTimeLabel(stringForTime(mRecordedDuration - (int) (mDefaultStartTime.getMillis() - mStartTime.getMillis())));
                        mMediaPlayerControls.setState(RecordedVideoUtilityView.RecordedVideoUtilState.end);
                    }
                    // When paused with analytics, boxes are fetched for the requested time so the
                    // frozen frame keeps its boxes.
                    if (mPresenter.getPlayerStatus() ==AMPPlayerStatus.PAUSED && mPresenter.getIsVideoAnalyticEnabledInCamera()) {
                        mPresenter.getBoundingBoxWithTime(mRequestTime.getMillis());
                    }
                }
            });
        }

    }

    @Override
    public void onShouldUpdatePlayerStatus(AMPPlayerStatus ampPlayerStatus) {
        mLogger.debug("Player status changed to " + ampPlayerStatus.toString());
        // Status changes are applied on the UI thread; getActivity must be non-null when this is
        // called.
        getActivity().runOnUiThread(() -> {
            switch (ampPlayerStatus) {
            case PLAYING:
                // PLAYING starts the progress loop, and the box loop only when the camera has
                // analytics enabled. Hiding the error overlay here finishes a retry that left it
                // shown but blank.
                shouldStartPlayerStatusLoop();
                if (mPresenter.getIsVideoAnalyticEnabledInCamera()) {
                    shouldStartBoundingBoxLoop(false);
                }

                // Controls are enabled first so the play state applies to an enabled control; the
                // other states follow the same order.
                mMediaPlayerControls.setState(RecordedVideoUtilityView.RecordedVideoUtilState.enable);
                mMediaPlayerControls.setState(RecordedVideoUtilityView.RecordedVideoUtilState.play);
                mProgressBar.setVisibility(View.INVISIBLE);
                mErrorStateOverlay.setVisibility(View.INVISIBLE);
                break;
            case PAUSED:
                shouldPausePlayerStatusLoop();
                shouldPauseBoundingBoxLoop();
                mMediaPlayerControls.setState(RecordedVideoUtilityView.RecordedVideoUtilState.enable);
                mMediaPlayerControls.setState(RecordedVideoUtilityView.RecordedVideoUtilState.pause);
                break;
            case FINISHED:
                shouldPausePlayerStatusLoop();
                shouldPauseBoundingBoxLoop();
                mMediaPlayerControls.setState(RecordedVideoUtilityView.RecordedVideoUtilState.enable);
                mMediaPlayerControls.setState(RecordedVideoUtilityView.RecordedVideoUtilState.end);
                mProgressBar.setVisibility(View.INVISIBLE);
                break;
            case BUFFERING:
                // Buffering disables the controls and shows the spinner until a later status hides
                // it.
                mMediaPlayerControls.setState(RecordedVideoUtilityView.RecordedVideoUtilState.disable);
                mProgressBar.setVisibility(View.VISIBLE);
                break;
            case STOPPED:
                shouldPausePlayerStatusLoop();
                shouldPauseBoundingBoxLoop();
                mMediaPlayerControls.setState(RecordedVideoUtilityView.RecordedVideoUtilState.enable);
                mMediaPlayerControls.setState(RecordedVideoUtilityView.RecordedVideoUtilState.stop);
                break;
            default:
                // do nothing
            }
        });
    }

    @Override
    public void onError(String message, ErrorBundle errorBundle) {
        // The exception carried by the error bundle is classified on the UI thread.
        getActivity().runOnUiThread(() -> handleStreamError(errorBundle.getException()));
    }

    @Override
    public void shouldUpdateMetadata() {
        // Each request runs the draw runnable on the single background thread, one at a time.
        mUpdateMetadataExecutorService.execute(mDrawBoundingBoxRunnable);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SiteStatusEvent event) {
        // Only events whose server gid equals this site's server id are handled; events for other
        // sites are ignored.
        if (mSite != null && event.getGid().getServerGid().equals(mSite.getServerInfo().getId())) {

            // On re-authentication the service is refreshed, extensions are checked again, the
            // error is hidden and playback is retried at the current seek position.
            if (event.getSiteStatus() == Site.SiteStatus.AUTHENTICATED || event.getSiteStatus() == Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION) {
                mObtetraService = MainController.Companion.getInstance().getGateway(mSite.getGatewaySelected()).getObtetraService();
                checkExtendedVideoAvailability();
                hideErrorState(false);
                retryVideo();
            } else if (Util.isNetworkAvailable()) {
                showErrorState(getString(R.string.fragment_camera_live_error_text_site), false);
                mLogger.warn("Could not play video, lost connection to site");
            } else {
                showErrorState(getString(R.string.fragment_camera_live_error_text_network), false);
                mLogger.warn("Could not play video, network not available");
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectivityEvent connectivityEvent) {
        // When the network is available and the site is authenticated, this handler changes
        // nothing. With no site, a retryable error is shown; with no network, a non-retryable one.
        if (connectivityEvent.isNetworkAvailable()) {
            if (mSite != null) {

                Site.SiteStatus siteStatus = mSite.getStatus();
                boolean isAuthenticated = (Site.SiteStatus.AUTHENTICATED == siteStatus
                        || Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == siteStatus);

                if (!isAuthenticated) {
                    showErrorState(getString(R.string.fragment_camera_live_error_text_site), false);
                    mLogger.warn("Could not play video, lost connection to site");
                }
            } else {
                showErrorState(getString(R.string.fragment_camera_live_error_text_stream_not_available), true);
                mLogger.warn("Could not play video, site not found");
            }
        } else {
            showErrorState(getString(R.string.fragment_camera_live_error_text_network), false);
            mLogger.warn("Could not play video, network not available");
        }
    }

    private void initPlayer(String url, Point videoSourceDimensions, DateTime currentTimeStamp, AMPPlayerView ampPlayerView) {
        // The presenter needs an activity context; without one the player is not created.
        if (getActivity() != null) {
            mPresenter.initPlayer(getActivity(), url, currentTimeStamp, videoSourceDimensions, ampPlayerView);
        } else {
            mLogger.warn("Could not init player: Activity is null");
        }
    }

    private void checkExtendedVideoAvailability() {
        // Each check disables its button until its answer arrives.
        isPrev15sExtendedVideoAvailable();
        isNext15sExtendedVideoAvailable();
    }

    private void isPrev15sExtendedVideoAvailable() {
        // The button is disabled before the asynchronous query. The answer is posted to the
        // handler, so it is dropped after detach. A value of -1 means no earlier recording; any
        // other value is stored for the next left click.
        mMediaPlayerControls.disableLeftUtilButton();
        MainController.Companion.getInstance().isExtendedVideoAvailable(mSite.getGatewaySelected(),
                mSite.getSessionToken(),
                mCameraId,
                mStartTime,
                ExtendedVideoType.PREVIOUS,
                (newRecordingDuration) -> postRunnable(() -> {
                    if (newRecordingDuration == -1) {
                        mLogger.warn("Rewind not available");
                        mMediaPlayerControls.disableLeftUtilButton();
                    } else {
                        mRewindAmount_MS = newRecordingDuration;
                        mMediaPlayerControls.enableLeftUtilButton();
                    }
                }));
    }

    private void isNext15sExtendedVideoAvailable() {
        // Same check after mEndTime; a value other than -1 is stored for the next right click.
        mMediaPlayerControls.disableRightUtilButton();
        MainController.Companion.getInstance().isExtendedVideoAvailable(mSite.getGatewaySelected(),
                mSite.getSessionToken(),
                mCameraId,
                mEndTime,
                ExtendedVideoType.NEXT,
                (newRecordingDuration) -> postRunnable(() -> {
                    if (newRecordingDuration == -1) {
                        mLogger.warn("Fast forward not available");
                        mMediaPlayerControls.disableRightUtilButton();
                    } else {
                        mFastForwardAmount_MS = newRecordingDuration;
                        mMediaPlayerControls.enableRightUtilButton();
                    }
                }));
    }

    private void playVideo() {
        // Clearing mShouldPause makes later reloads start playing too.
        mShouldPause = false;
        mPresenter.resumeAllStreams();
    }

    private void retryVideo() {
        // The current seek progress becomes the request offset, which also resets mRequestTime.
        // Example: start 15000 ms before the default and progress 20000 give a request 5000 ms
        // after the default, so the offset becomes 5000.
        mBaseStreamUrl = configureRecordedVideoBaseUrl(mSite.getGatewaySelected(), mSite.getSessionToken(), mCameraId, mMediaPlayerControls.getProgress());
        mVideoPositionOffset = mRequestTime.getMillis() - mDefaultStartTime.getMillis(); //set offset to recorded request - start time
        updateTimestamp(Util.getVideoTimeStampFromMilisecond(mPlayerTimeInMs)); //use player time to get correct time.
        mPresenter.retryStream(mAMPGlSurfaceView.getContentRect(), //content rectangle
                mAMPGlSurfaceView.getContentOffset(), //content offset
                mAMPGlSurfaceView.getScaleValue(), //scale
                mBaseStreamUrl,  //base url
                mPlayerTimeInMs, //time
                mShouldPause); //paused
    }

    private void pauseVideo(boolean togglePause) {
        // Only a user toggle records the intent; lifecycle pauses pass false.
        if (togglePause) {
            mShouldPause = true;
        }
        mPresenter.pauseAllStreams();
    }

    private void stopVideo() {
        // Converts the seek position to the default-start scale: progress 20000 with the start
        // 15000 ms early gives an offset of 5000.
        mVideoPositionOffset = mMediaPlayerControls.getProgress() - (mDefaultStartTime.getMillis() - mStartTime.getMillis());
        mPresenter.stopStream();
        mStreamMetaView.clearSurface();
    }

    private void showErrorState(String errorMessage, boolean showRetry) {
        mErrorStateTitle.setText(errorMessage);
        // The tap-to-retry hint appears only when retry is offered; otherwise the timestamp is
        // also replaced by dashes.
        if (showRetry) {
            mErrorStateTapToRetry.setText(getString(R.string.fragment_camera_live_error_text_tap_to_retry));
        } else {
            mErrorStateTapToRetry.setText("");
            mTimestamp.setText("- - -"); //indicate timestamp is no longer valid
        }
        mErrorStateOverlay.setVisibility(View.VISIBLE);
        // The overlay accepts taps only when retry is offered, and its click listener reloads the
        // stream.
        mErrorStateOverlay.setEnabled(showRetry);
        mMediaPlayerControls.setState(RecordedVideoUtilityView.RecordedVideoUtilState.disable);
        // Every error state also stops the stream and saves the seek position.
        stopVideo();
    }

    private void hideErrorState(boolean isRefreshing) {
        // With isRefreshing the overlay stays visible but blank while a retry loads; the PLAYING
        // status hides it later.
        if (isRefreshing) {
            mErrorStateTitle.setText("");
            mErrorStateTapToRetry.setText("");
        } else {
            mErrorStateTitle.setText("");
            mErrorStateTapToRetry.setText("");
            mErrorStateOverlay.setVisibility(View.INVISIBLE);
        }
    }

    private void updateTimestamp(String timestamp) {
        mTimestamp.setText(timestamp);
    }

    private String stringForTime(long timeMs) {
        int totalSeconds;
        // Rounds half away from zero to whole seconds because integer division truncates. 1499
        // gives 1000, 1500 gives 2000, -1200 gives -1000 and 0 stays 0.
        int timeRoundUp = (int) (timeMs <= 0 ? ((timeMs - 500) / MILLISECONDS_PER_SECOND) * MILLISECONDS_PER_SECOND : ((timeMs + 500) / MILLISECONDS_PER_SECOND) * MILLISECONDS_PER_SECOND);
        if (timeRoundUp <= 0) {
            totalSeconds = timeRoundUp / MILLISECONDS_PER_SECOND;
        } else {
            // Positive times are capped at the seek bar maximum: 7200 with a duration of 6000
            // shows "00:06".
            if (timeRoundUp > mRecordedDuration) {
                timeRoundUp = mRecordedDuration;
            }
            totalSeconds = timeRoundUp / MILLISECONDS_PER_SECOND;
        }

        // Parts are made positive because the sign is printed separately. 3725000 ms gives
        // 1:02:05, and -1000 gives "-00:01".
        int seconds = Math.abs(totalSeconds % 60);
        int minutes = Math.abs((totalSeconds / 60) % 60);
        int hours = Math.abs(totalSeconds / 3600);
        // Clears the previous text so the formatter starts from an empty buffer.
        mFormatBuilder.setLength(0);

        if (hours > 0) {
            if (timeRoundUp >= 0) {
                return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
            } else {
                return mFormatter.format("-%d:%02d:%02d", hours, minutes, seconds).toString();
            }
        } else {
            if (timeRoundUp >= 0) {
                return mFormatter.format("%02d:%02d", minutes, seconds).toString();
            } else {
                return mFormatter.format("-%02d:%02d", minutes, seconds).toString();
            }
        }
    }

    private void configureUi(View rootView) {
        // The layout's root must be a FrameLayout; the surface is removed from and re-added to it
        // in onHiddenChanged.
        mRootView = (FrameLayout) rootView;
        mAMPGlSurfaceView = rootView.findViewById(R.id.glk_view);
        mErrorStateOverlay = rootView.findViewById(R.id.fragment_recorded_stream_error_state);
        mProgressBar = rootView.findViewById(R.id.fragment_recorded_stream_progressbar);
        mTimestamp = rootView.findViewById(R.id.fragment_recorded_video_view_timestamp);
        mSnapshotOverlay = rootView.findViewById(R.id.snap_shot_image_view);
        mTimestampContainer = rootView.findViewById(R.id.fragment_recorded_timestamp_container);
        mErrorStateTitle = rootView.findViewById(R.id.fragment_recorded_stream_error_state_title);
        mErrorStateTapToRetry = rootView.findViewById(R.id.fragment_recorded_stream_error_state_tap_to_retry);
        mStreamMetaView = rootView.findViewById(R.id.stream_meta_view);
        // The presenter is attached here, before onStart starts any request that calls back into
        // the view.
        mPresenter.attachView(this);
        mAMPGlSurfaceView.setAllowPanAndZoom(true);
        mAMPGlSurfaceView.setListener(configurePanZoomVideoViewListener());

        // Tint the progress bar on pre-Lollipop devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.video_view_progress_bar_color), PorterDuff.Mode.SRC_IN);
        }

        mMediaPlayerControls = rootView.findViewById(R.id.fragment_recorded_player_control);

        mMediaPlayerControls.setListener(configureRecordedVideoUtilityViewListener());

        mErrorStateOverlay.setOnClickListener(configureErrorStateOnClickListener());
        // Shows the retained player time, so a rebuilt view keeps the last position.
        updateTimestamp(Util.getVideoTimeStampFromMilisecond(mPlayerTimeInMs));
        configureUtilityView();
        // Reapplies the retained full-screen mode to the new views.
        if (isFullScreen) {
            enableFullScreenMode(false);
        } else {
            disableFullScreenMode(false);
        }
        mAMPGlSurfaceView.setAllowPanAndZoom(true);

        // An unknown camera uses the default shape; onStart reports the missing camera.
        Camera camera = MainController.Companion.getInstance().getCamera(mCameraGid);
        if (camera != null && camera.isFishEye()) {
            mAMPGlSurfaceView.updateVideoShape(AMPCameraPerspective.FISHEYE_CEILING, false);
        } else {
            mAMPGlSurfaceView.updateVideoShape(AMPCameraPerspective.DEFAULT, false);
        }

        //forward touches on the root view to the video surface
        mRootView.setOnTouchListener((v, event)-> {
            // Every touch on the root goes to the surface for pan and zoom, and is consumed.
            mAMPGlSurfaceView.handleTouch(event,true);
            return true;
        });

        // Cached snapshots are dropped each time the view is built.
        mSnapshotCache.evictAll();
    }

    private AMPGlSurfaceView.AMPGlSurfaceViewInteractionListener configurePanZoomVideoViewListener() {
        return new AMPGlSurfaceView.AMPGlSurfaceViewInteractionListener() {
            @Override
            public void onSingleTap() {
                if (mListener != null) {
                    mListener.onVideoViewClick();
                }
            }

            @Override
            public void onMatrixUpdating(Matrix matrix) {
                // The meta view follows the surface matrix during a gesture so boxes stay on their
                // objects.
                mStreamMetaView.setMatrix(matrix);
                mStreamMetaView.invalidate();
            }

            @Override
            public void onMatrixUpdated(float scaleValue, RectF contentRect, PointF contentOffset) {
                // When the gesture ends, the new geometry goes to the presenter with the current
                // time and pause state.
                mPresenter.handleStreamMatrixChanged(scaleValue,
                        contentRect,
                        contentOffset,
                        mPlayerTimeInMs,
                        mShouldPause);
            }
        };
    }

    private void showPreviewSnapshot() {
        // The screen size is used both for the preview snapshot request and as the source
        // dimensions for the player.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        showSnapshotView();
        // The preview snapshot is shown before the player starts; the preview flag sizes it to the
        // screen and keeps it out of the cache.
        displaySnapshotWithTimestamp(mRequestTime.toString(), screenSize.x, screenSize.y, true);
        initPlayer(mBaseStreamUrl, screenSize, mRequestTime, mAMPGlSurfaceView);
    }

    private void configureUtilityView() {
        // The end label is measured from the default start: an end 6000 ms after it shows "00:06".
        mMediaPlayerControls.setMaxSeekBarValue(mRecordedDuration);
        mMediaPlayerControls.updateEndTimeLabel(stringForTime(mEndTime.getMillis() - mDefaultStartTime.getMillis()));
        // Progress is put in seek bar units, the same conversion onStart uses.
        mMediaPlayerControls.setProgress((int) (mVideoPositionOffset + (mDefaultStartTime.getMillis() - mStartTime.getMillis())));
        mMediaPlayerControls.updateStartTimeLabel(stringForTime(mVideoPositionOffset));
    }

    @Override
    public Uri configureStreamUri(String baseUrl, int playerId) {
        // A null baseUrl falls back to the stored one. Player 0 gets high quality, 1 low quality,
        // 2 a size based on the screen, and any other id low quality; the player time is appended
        // to all of them.
        String format = baseUrl != null ? baseUrl : mBaseStreamUrl;
        String highQuality = "&quality=high";
        String lowQuality = "&quality=low";
        switch (playerId) {
        case 0:
            format += highQuality;
            break;
        case 1:
            format += lowQuality;
            break;
        case 2:
            //get current dimension
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);
            int screenSizeInDenstiyPixelX = Math.round(DeviceUtil.convertPixelToDensityPixel(MainController.Companion.getInstance().getApplicationContext(), screenSize.x));
            int screenSizeInDenstiyPixelY = Math.round(DeviceUtil.convertPixelToDensityPixel(MainController.Companion.getInstance().getApplicationContext(), screenSize.y));
            // The screen diagonal in dp. For example, 411 x 731 gives about 838.6, which is
            // compared with mPrimaryStreamDiagonal.
            float screenDiagonal = computeDiagonal(screenSizeInDenstiyPixelX, screenSizeInDenstiyPixelY);
            //compare the screen diagonal with the camera's primary stream diagonal
            String screenSizeXInDP = String.valueOf(screenSizeInDenstiyPixelX);
            String screenSizeYInDP = String.valueOf(screenSizeInDenstiyPixelY);

            String sizeParam;
            // The "c" suffix is used once useCommaC is set or when the screen diagonal exceeds the
            // camera's primary stream diagonal; otherwise "ge".
            if (useCommaC) {
                sizeParam = "&size=" + screenSizeXInDP + "," + screenSizeYInDP + "," + "c";
            } else {
                if (screenDiagonal > mPrimaryStreamDiagonal) {
                    sizeParam = "&size=" + screenSizeXInDP + "," + screenSizeYInDP + "," + "c";
                } else {
                    sizeParam = "&size=" + screenSizeXInDP + "," + screenSizeYInDP + "," + "ge";
                }
            }
            format += sizeParam;
            break;
        default:
            format += lowQuality;
        }

        // Every URI carries the player time, so each player starts at mPlayerTimeInMs.
        format += "&t=" + Util.getMediaTimeStamp(mPlayerTimeInMs);
        return Uri.parse(format);
    }

    private View.OnClickListener configureErrorStateOnClickListener() {
        return v -> {
            // Retry reloads with the current URL, time and pause state, and keeps the overlay
            // visible but blank until playback resumes.
            mPresenter.loadStreamAtNewLocation(mAMPGlSurfaceView.getContentRect(), //content rectangle
                    mAMPGlSurfaceView.getContentOffset(), //content offset
                    mAMPGlSurfaceView.getScaleValue(), //scale
                    mBaseStreamUrl,  //base url
                    mPlayerTimeInMs, //time
                    mShouldPause); //paused
            hideErrorState(true);
        };
    }

    private RecordedVideoUtilityViewListener configureRecordedVideoUtilityViewListener() {
        return new RecordedVideoUtilityViewListener() {
            // Last whole-second progress seen during a drag, so scrubbing within one second sends
            // no new snapshot request.
            private int mPreviousProgress = 0;

            @Override
            public void onPlayButtonClick(View v) {
                playVideo();
            }

            @Override
            public void onPauseButtonClick(View v) {
                pauseVideo(true);
            }

            @Override
            public void onReplayButtonClick(View v) {
                replayVideo();
            }

            @Override
            public void onRightUtilButtonClick(View v) {
                //1) calculate elapsed time using presenter and offset
                int currentTime = (int) (mVideoPositionOffset + mPresenter.getElapsed());
                //2) calculate full elapsed time relative to the default start time.
                int totalSeekTime = (int) (mDefaultStartTime.getMillis() - mStartTime.getMillis() + currentTime);
                //3) are we currently at max?
                boolean isAtCurrentMax = totalSeekTime > mRecordedDuration;
                int currentEndTime = mRecordedDuration;
                mRecordedDuration += mFastForwardAmount_MS;
                mEndTime = mEndTime.plus(mFastForwardAmount_MS);

                // Only when playback already passed the old end is the stream reloaded, starting
                // at the old end (currentEndTime in seek bar units); otherwise only the bounds
                // grow.
                if (isAtCurrentMax) {
                    mBaseStreamUrl = configureRecordedVideoBaseUrl(mSite.getGatewaySelected(), mSite.getSessionToken(), mCameraId, currentEndTime);
                    mVideoPositionOffset = mRequestTime.getMillis() - mDefaultStartTime.getMillis(); //set offset to recorded request - start time
                    mPresenter.loadStreamAtNewLocation(mAMPGlSurfaceView.getContentRect(), //content rectangle
                            mAMPGlSurfaceView.getContentOffset(), //content offset
                            mAMPGlSurfaceView.getScaleValue(), //scale
                            mBaseStreamUrl,  //base url
                            mPlayerTimeInMs, //time
                            mShouldPause); //paused
                }
                mMediaPlayerControls.setMaxSeekBarValue(mRecordedDuration);
                mMediaPlayerControls.updateEndTimeLabel(stringForTime(mEndTime.getMillis() - mDefaultStartTime.getMillis()));
                // The amount is used once. The new check disables the button until it answers for
                // the new end.
                mFastForwardAmount_MS = 0;
                isNext15sExtendedVideoAvailable();

                // A clip shown as ended becomes paused, so play is offered again over the added
                // range.
                if (mMediaPlayerControls.getState() == RecordedVideoUtilityView.RecordedVideoUtilState.end) {
                    mMediaPlayerControls.setState(RecordedVideoUtilityView.RecordedVideoUtilState.pause);
                }
                // A one-shot progress update, then metadata is refreshed over the new range.
                sendMessageToHandler(UPDATE_PROGRESS);
                metaDataUpdatingStart();
            }

            @Override
            public void onLeftUtilButtonClick(View v) {
                // Each rewind adds its amount to the seek bar maximum.
                mRecordedDuration += mRewindAmount_MS;
                // At the very start of the timeline (progress 0 and request equal to start)
                // playback jumps to the new, earlier start. Example: a rewind of 15000 moves the
                // start 15 s back, the offset becomes -15000 and the start label reads "-00:15".
                if (mMediaPlayerControls.getProgress() == 0
                        && mStartTime.compareTo(mRequestTime) == 0) {
                    mStartTime = mStartTime.minus(mRewindAmount_MS);
                    mPlayerTimeInMs = mStartTime.getMillis();
                    // The old snapshot is removed when its matrix no longer matches the surface's,
                    // then the overlay takes the surface matrix.
                    if (!mSnapshotOverlay.getImageMatrix().equals(mAMPGlSurfaceView.getTransformationMatrix())){
                        mSnapshotOverlay.setImageBitmap(null);
                    }
                    mSnapshotOverlay.setImageMatrix(mAMPGlSurfaceView.getTransformationMatrix());
                    showSnapshotView();
                    displaySnapshotWithTimestamp(mStartTime.toString(), mSnapshotOverlay.getWidth(), mSnapshotOverlay.getHeight(), false);
                    // An offset of 0 sets mRequestTime to the new mStartTime, so the load begins
                    // there.
                    mBaseStreamUrl = configureRecordedVideoBaseUrl(mSite.getGatewaySelected(), mSite.getSessionToken(), mCameraId, 0);
                    mVideoPositionOffset = mRequestTime.getMillis() - mDefaultStartTime.getMillis(); //set offset to recorded request - start time
                    mPresenter.loadStreamAtNewLocation(mAMPGlSurfaceView.getContentRect(), //content rectangle
                            mAMPGlSurfaceView.getContentOffset(), //content offset
                            mAMPGlSurfaceView.getScaleValue(), //scale
                            mBaseStreamUrl,  //base url
                            mPlayerTimeInMs, //time
                            mShouldPause); //paused
                    long seekBarPosition = mStartTime.getMillis() - mDefaultStartTime.getMillis();
                    mMediaPlayerControls.setMaxSeekBarValue(mRecordedDuration);
                    mMediaPlayerControls.updateStartTimeLabel(stringForTime((int) (seekBarPosition)));
                    updateTimestamp(Util.getVideoTimeStampFromMilisecond(mStartTime.getMillis()));
                } else {
                    // Elsewhere in the clip only the origin moves; playback continues, and the
                    // one-shot progress update below runs.
                    mStartTime = mStartTime.minus(mRewindAmount_MS);
                }
                mRewindAmount_MS = 0;
                isPrev15sExtendedVideoAvailable();
                sendMessageToHandler(UPDATE_PROGRESS);
                metaDataUpdatingStart();
            }

            @Override
            public void onVideoAnalyticButtonClick(View videoAnalyticButton) {
                ImageButton button = (ImageButton) videoAnalyticButton;
                if (button.isSelected()) {
                    toggle_Off_VideoAnalytic(button);
                } else {
                    toggle_On_VideoAnalytic(button);
                }
            }

            @Override
            public void onProgressChanged(int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is rounded down to whole seconds for snapshots and de-duplication.
                    int adjustedProgress = computeProgress(progress);

                    if (mPreviousProgress != adjustedProgress) {
                        // Player time and snapshot use the rounded value, while the timestamp
                        // label uses the raw progress.
                        mPlayerTimeInMs = mStartTime.plus(adjustedProgress).getMillis();
                        String timeStamp = mStartTime.plus(adjustedProgress).toString();
                        displaySnapshotWithTimestamp(timeStamp, mSnapshotOverlay.getWidth(), mSnapshotOverlay.getHeight(), false);
                        updateTimestamp(Util.getVideoTimeStampFromMilisecond(mStartTime.getMillis() + progress));

                        // Negative when the start was moved before the default: a shift of -15000
                        // and progress 5000 give the label "-00:10".
                        int playerOverlayShift = (int) (mStartTime.getMillis() - mDefaultStartTime.getMillis());

                        //when granting/extending recording to the past, the mStartTime and new slider's total time is less than the default start time.
                        //set playerOverlayShift to negative and set time to progress - the negative playerOverlayShift.
                        if (playerOverlayShift < 0){
                            mMediaPlayerControls.updateStartTimeLabel(stringForTime((int) (progress + playerOverlayShift)));
                        } else {
                            mMediaPlayerControls.updateStartTimeLabel(stringForTime(progress));
                        }
                        mPreviousProgress = adjustedProgress;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Loops stop, boxes are cleared, and the snapshot overlay takes the surface
                // matrix. When playing, the old bitmap is removed so it does not show over the new
                // position.
                mIsProgressUpdating = true;
                removeMessagesFromHandler(UPDATE_PROGRESS_LOOP);
                removeMessagesFromHandler(UPDATE_BOUNDING_BOX_LOOP);
                mStreamMetaView.clearSurface();
                mSnapshotOverlay.setImageMatrix(mAMPGlSurfaceView.getTransformationMatrix());
                if (mPresenter.getPlayerStatus() == AMPPlayerStatus.PLAYING){
                    mSnapshotOverlay.setImageBitmap(null);
                }
                showSnapshotView();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The released position becomes the new request, and the player time is set to it
                // so a paused load shows that frame.
                int progressInMs = seekBar.getProgress();
                mBaseStreamUrl = configureRecordedVideoBaseUrl(mSite.getGatewaySelected(), mSite.getSessionToken(), mCameraId, progressInMs);
                mVideoPositionOffset = mRequestTime.getMillis() - mDefaultStartTime.getMillis(); //set offset to recorded request - start time
                //set player time to request time for pause duration's last frame and go back to request time when play is turned on.
                mPlayerTimeInMs = mRequestTime.getMillis();
                metaDataUpdatingStart();
                // A cached snapshot was last shown, so the spinner covers the wait for the stream.
                if (!shouldDisplayImage){
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mStreamMetaView.clearSurface();
                mPresenter.loadStreamAtNewLocation(mAMPGlSurfaceView.getContentRect(), //content rectangle
                        mAMPGlSurfaceView.getContentOffset(), //content offset
                        mAMPGlSurfaceView.getScaleValue(), //scale
                        mBaseStreamUrl,  //base url
                        mPlayerTimeInMs, //time
                        mShouldPause); //paused
                // Clearing the flag lets timestamp updates move the seek bar again.
                mIsProgressUpdating = false;
            }
        };
    }

    private void toggle_On_VideoAnalytic(ImageButton videoStreamButton) {
        videoStreamButton.setSelected(true);
        mPresenter.switch_On_videoAnalytic();
        // Draws boxes for the current frame at once, without waiting for the loop.
        sendMessageToHandler(UPDATE_BOUNDING_BOX);
        //draw bounding box for requesting frame.
    }

    private void toggle_Off_VideoAnalytic(ImageButton videoStreamButton) {
        videoStreamButton.setSelected(false);
        mPresenter.switch_Off_videoAnalytic();
        mStreamMetaView.clearSurface();
    }

    private void replayVideo() {
        //reset the base url
        mBaseStreamUrl = configureRecordedVideoBaseUrl(mSite.getGatewaySelected(), mSite.getSessionToken(), mCameraId, 0);
        mPresenter.stopStream();
        mMediaPlayerControls.setProgress((int) (mRequestTime.getMillis() - mDefaultStartTime.getMillis()));
        mVideoPositionOffset = mStartTime.getMillis() - mDefaultStartTime.getMillis();
        mPlayerTimeInMs = mStartTime.getMillis();
        displaySnapshotWithTimestamp(mRequestTime.toString(), mSnapshotOverlay.getWidth(), mSnapshotOverlay.getHeight(), false);
        updateTimestamp(Util.getVideoTimeStampFromMilisecond(mRequestTime.getMillis()));
        int shiftedStartTime = (int) (mStartTime.getMillis() - mDefaultStartTime.getMillis());
        mMediaPlayerControls.updateStartTimeLabel(stringForTime(shiftedStartTime));
        mPresenter.loadStreamAtNewLocation(mAMPGlSurfaceView.getContentRect(), //content rectangle
                mAMPGlSurfaceView.getContentOffset(), //content offset
                mAMPGlSurfaceView.getScaleValue(), //scale
                mBaseStreamUrl,  //base url
                mPlayerTimeInMs, //time
                mShouldPause); //paused
    }

    /**
     * @param progress mSeekBar progress
     * @return (progress / 1000) * 1000, i.e. the progress rounded down to whole seconds. 10340 -> 10000, 10560 -> 10000.
     */
    private int computeProgress(int progress) {
        return (progress / MILLISECONDS_PER_SECOND) * MILLISECONDS_PER_SECOND;
    }

    private Runnable configureDrawBoundingBoxRunnable() {
        return () -> {
            // The clear runnable is rescheduled on every draw, so boxes vanish 1 s after the last
            // draw if still playing. Timestamps of 0 or below request nothing.
            removeCallback(mClearSurfaceRunnable);
            postRunnableWithDelay(mClearSurfaceRunnable, CLEAR_BOUNDING_BOX_INTERVAL);
            long timeToRequest = mPresenter.getTimestamp();
            if (timeToRequest > 0) {
                mPresenter.getBoundingBoxWithTime(timeToRequest);
            }

        };
    }

    private Runnable configureClearSurfaceRunnable() {
        return () -> {
            // Clears only while playing, so a paused frame keeps its boxes.
            if (mPresenter.getPlayerStatus() == AMPPlayerStatus.PLAYING){
                mStreamMetaView.clearSurface();
            }
        };

    }

    private void metaDataLoadingStart() {
        // The load covers 3 s before the request up to the end: request 10:00:00 and end 10:00:06
        // give 09:59:57 to 10:00:06.
        mPresenter.startLoadingMetaData(mSite,
                mCameraId,
                mRequestTime.minus(MILLISECONDS_PER_SECOND * 3L).getMillis(),
                mEndTime.getMillis(),
                mObtetraService);
    }

    private void metaDataUpdatingStart() {
        // Updates cover the whole timeline, from the current start to the current end, after it
        // was extended or sought.
        mPresenter.startUpdatingMetaDataCache(mSite,
                mCameraId,
                mStartTime.getMillis(),
                mEndTime.getMillis(),
                mObtetraService);
    }

    private String configureRecordedVideoBaseUrl(GidGateway gatewayId, String sessionId, String cameraId, long requestTime) {
        Gateway gateway = MainController.Companion.getInstance().getGateway(gatewayId);
        String result = "";
        if (gateway != null) {
            //store the appended start time from the original recording time.
            mRequestTime = new DateTime(mStartTime.plus(requestTime));
            String gatewayProtocol = gateway.getSocketClient().getProtocol();

            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(gatewayProtocol)) {
                sb.append(gatewayProtocol).append("://");
                sb.append(gateway.getGidGateway().getGatewayGid()).append("/mt/api/rest/v1/media?");
                sb.append("session=").append(sessionId);
                sb.append("&cameraId=").append(cameraId);
                sb.append("&frames=").append("fill");
                result = sb.toString();
            }
        }
        return result;
    }

    private LruCache<String, Bitmap> configureImageCache() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/4th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 4;

        return new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    private void showSnapshotView() {
        mSnapshotOverlay.setVisibility(View.VISIBLE);
        mAMPGlSurfaceView.setAllowPanAndZoom(false);
    }

    private void dismissSnapshotView() {
        mSnapshotOverlay.setVisibility(View.INVISIBLE);
        mAMPGlSurfaceView.setAllowPanAndZoom(true);
    }

    private void displaySnapshotWithTimestamp(final String timeStamp, final int displayWidth, final int displayHeight, final boolean snapShotPreview) {
        //shouldRequestNextSnapshot is set to true when a request ends.
        Bitmap bitmap = getBitmapFromMemCache(timeStamp); //use cache to make sliding smoother.
        // On a cache miss a request goes out only when none is pending; on a hit the cached bitmap
        // is shown at once.
        if (bitmap == null) {
            if (shouldRequestNextSnapshot) {
                shouldDisplayImage = true;
                shouldRequestNextSnapshot = false;
                MainController.Companion.getInstance().getRecordedSnapshot(mCameraGid,
                        displayWidth,
                        displayHeight,
                        true, //stretch to fit
                        !snapShotPreview, //use presence of preview snapshot flag to indicate snapshot request
                        timeStamp,
                        new ResponseHandler.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                if (getActivity() != null) {
                                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                                    Point size = new Point();
                                    display.getSize(size);

                                    // The bitmap size is scaled to fit the screen size for the
                                    // preview layout.
                                    final SizeF snapshotDimensions = Util.getScaledSizeWithContainer(new SizeF(size.x, size.y), new SizeF(bitmap.getWidth(), bitmap.getHeight()));

                                    getActivity().runOnUiThread(() -> {
                                        // A preview is sized to the screen, drawn with FIT_XY and
                                        // not cached. A scrubbing snapshot is cached, drawn with
                                        // the matrix scale type, and shown only if no cached image
                                        // replaced it meanwhile.
                                        if (snapShotPreview) {
                                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) snapshotDimensions.getWidth(), (int) snapshotDimensions.getHeight(), Gravity.CENTER);
                                            mSnapshotOverlay.setScaleType(ImageView.ScaleType.FIT_XY);
                                            mSnapshotOverlay.setLayoutParams(layoutParams);
                                            mSnapshotOverlay.setImageBitmap(bitmap);
                                        } else {
                                            addBitmapToMemoryCache(timeStamp, bitmap);
                                            mSnapshotOverlay.setScaleType(ImageView.ScaleType.MATRIX);
                                            if (shouldDisplayImage) {
                                                mSnapshotOverlay.setImageBitmap(bitmap);
                                            }
                                        }
                                        // Reopens the gate on the UI thread after the bitmap is
                                        // handled.
                                        shouldRequestNextSnapshot = true;
                                    });
                                } else {
                                    shouldRequestNextSnapshot = true;
                                }
                            }
                        },
                        errorBundle -> {
                            shouldRequestNextSnapshot = true;
                        });
            }
        } else {
            // Marks the cached image as current so a pending response does not replace it.
            shouldDisplayImage = false;
            //do not bother making a request, use the cached snapshot.
            mSnapshotOverlay.setImageBitmap(bitmap);
        }
    }

    private void addBitmapToMemoryCache(String timeStamp, Bitmap bitmap) { //called in response
        // For a duplicate timestamp the first cached bitmap is kept.
        if (getBitmapFromMemCache(timeStamp) == null) {
            mSnapshotCache.put(timeStamp, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String timeStamp) {
        return mSnapshotCache.get(timeStamp);
    }

    private float computePrimaryStreamDiagonal(String cameraId, String siteId) {
        // The camera must exist, which onStart checked before calling this. A 1920x1080 default
        // gives about 2202.9.
        Camera camera = MainController.Companion.getInstance().getCamera(new GidCamera(new GidSite(siteId), cameraId));
        int defaultSourceWidth = camera.getCameraInfo().getDefaultWidth();
        int defaultSourceHeight = camera.getCameraInfo().getDefaultHeight();
        return (float) Math.sqrt(Math.pow(defaultSourceWidth, 2) + Math.pow(defaultSourceHeight, 2));
    }

    /**
     * The order of the arguments does not affect the result.
     */
    private float computeDiagonal(int height, int width) {
        return (float) Math.sqrt(Math.pow(height, 2) + Math.pow(width, 2));
    }

    private void handleStreamError(Exception exception) {
        // Response-code errors are mapped by code. Other errors lead to a retryable error when the
        // network is up, and to a non-retryable network error when it is down.
        mProgressBar.setVisibility(View.INVISIBLE);
        if (exception instanceof HttpDataSource.InvalidResponseCodeException) {
            handleStreamErrorInvalidResponseCodeException(exception);
        } else if (Util.isNetworkAvailable()) {
            handleStreamErrorCatchAll(exception);
        } else {
            showErrorState(getString(R.string.fragment_camera_live_error_text_network), false);
            mLogger.warn("Could not play video, network not available");
        }
    }

    private void handleStreamErrorInvalidResponseCodeException(Exception exception) {
        int code = ((HttpDataSource.InvalidResponseCodeException) exception).responseCode;
        switch (code){
            case STREAM_ERROR_DEFAULT:
                // On the first 404 the ",c" size suffix is switched on and the stream retried;
                // later 404s show a retryable error.
                if (!useCommaC) {
                    useCommaC = true;
                    retryVideo();
                } else {
                    showErrorState(getString(R.string.fragment_camera_live_error_text_stream_not_available), true);
                }
                break;
            case STREAM_ERROR_INVALID_CODEC:
                showErrorState(getString(R.string.fragment_camera_live_error_text_invalid_codec), false);
                break;
            case STREAM_ERROR_SITE_DISCONNECTED:
                if (!useCommaC) {
                    //first time, use comma c;
                    useCommaC = true;
                    retryVideo();
                } else {
                    // After the ",c" retry a 500 shows the site message when the site is
                    // unreachable, otherwise a retryable error.
                    if(mSite.getStatus() != Site.SiteStatus.UNREACHABLE) {
                        showErrorState(getString(R.string.fragment_camera_live_error_text_stream_not_available), true);
                    } else {
                        showErrorState(getString(R.string.fragment_camera_live_error_text_site), false);
                    }
                }
                break;
            case STREAM_ERROR_INVALID_SESSION:
                showErrorState(getString(R.string.fragment_camera_live_error_text_stream_not_available), true); //allow tap to retry
                break;
            case STREAM_ERROR_NOT_AVAILABLE:
                showErrorState(getString(R.string.fragment_camera_live_error_text_stream_not_available), true);
                // For 410 only the seek bar stays usable, so the user can choose another time.
                mMediaPlayerControls.setSeekbarEnabledOnly();
                break;
            default:
                showErrorState(getString(R.string.fragment_camera_live_error_text_stream_not_available), true);
        }
        mLogger.warn("Could not play video: " + exception.getLocalizedMessage());

    }

    private void handleStreamErrorHttpDataSourceException(Exception exception) {
        // Maps the cause: unknown host gives the network message, a refused connection or any
        // other cause gives the site message.
        Throwable exceptionCause = exception.getCause();
        if (exceptionCause != null) {
            if (exceptionCause instanceof UnknownHostException) {
                showErrorState(getString(R.string.fragment_camera_live_error_text_network), false);
                mLogger.warn("Could not play video, network is down: " + exceptionCause.getLocalizedMessage());
            } else if (exceptionCause instanceof ConnectException) {
                showErrorState(getString(R.string.fragment_camera_live_error_text_site), false);
                mLogger.warn("Could not play video, MT is down: " + exceptionCause.getLocalizedMessage());
            } else {
                showErrorState(getString(R.string.fragment_camera_live_error_text_site), false);
                mLogger.warn("Could not play video, lost connection to site:" + exceptionCause.getLocalizedMessage());
            }
        } else {
            showErrorState(getString(R.string.fragment_camera_live_error_text_site), false);
            mLogger.warn("Could not play video, lost connection to site");
        }
    }

    /**
     * Any other failure offers tap to retry.
     */
    private void handleStreamErrorCatchAll(Exception exception) {
        showErrorState(getString(R.string.fragment_camera_live_error_text_stream_not_available), true);
        mLogger.warn("Could not play video: " + exception.getLocalizedMessage());
    }

    /**
     * These helpers do nothing once onDetach has nulled the handler.
     */
    private void postRunnable(Runnable runnable) {
        if (mHandler != null) {
            mHandler.post(runnable);
        }
    }

    private void postRunnableWithDelay(Runnable runnable, long delay) {

        if (mHandler != null) {
            mHandler.postDelayed(runnable, delay);
        }
    }

    private void sendMessageToHandler(int what) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
    }

    private void removeMessagesFromHandler(int what) {
        if (mHandler != null) {
            mHandler.removeMessages(what);
        }
    }

    private void removeCallback(Runnable runnable) {
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    private void removeAllCallbacksAndMessages() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Runs the progress and bounding-box messages on the thread that created it, reporting to the
     * activity through static calls.
     */
    private static class ACCHandler extends Handler {
        /**
         * Weak reference so that the handler does not keep the activity alive.
         */
        final WeakReference<CameraStreamActivity> mActivity;

        ACCHandler(CameraStreamActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            // When the activity is gone the message is ignored; loop messages are not re-posted,
            // so both loops end.
            CameraStreamActivity activity = mActivity.get();
            if (activity != null) {
                switch (inputMessage.what) {
                case UPDATE_PROGRESS_LOOP: {
                    CameraStreamActivity.shouldUpdateProgress(activity, "RECORDED_STREAM_FRAGMENT");
                    //adding sendMessageDelay to thread to queue up the next call
                    sendMessageDelayed(obtainMessage(UPDATE_PROGRESS_LOOP), HANDLER_INTERVAL_UPDATE_PROGRESS_MS);
                    break;
                }
                case UPDATE_BOUNDING_BOX_LOOP: {
                    CameraStreamActivity.shouldUpdateMetadata(activity, "RECORDED_STREAM_FRAGMENT");
                    // Re-posts itself every 50 ms until removed.
                    sendMessageDelayed(obtainMessage(UPDATE_BOUNDING_BOX_LOOP), HANDLER_INTERVAL_UPDATE_BOUNDING_BOX_MS);
                    break;
                }
                case UPDATE_PROGRESS: {
                    CameraStreamActivity.shouldUpdateProgress(activity, "RECORDED_STREAM_FRAGMENT");
                    break;
                }
                case UPDATE_BOUNDING_BOX: {
                    CameraStreamActivity.shouldUpdateMetadata(activity, "RECORDED_STREAM_FRAGMENT");
                    break;
                }
                default:
                    // do nothing.
                }
            }
        }
    }

}
