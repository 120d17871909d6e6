/*
 * Shows recorded camera video on a GL surface under a scrollable timeline, acting as the view for
 * RecordedFragmentPresenter_Timeline, which owns playback, snapshot timing, timeline fetching and
 * analytics. onCreate reads the arguments and builds the presenter, onCreateView wires the views
 * and attaches the presenter, and every onStart runs initStream, which resolves site, camera and
 * gateway before starting the player. Presenter callbacks may arrive off the main thread, so UI
 * work is posted through runOnUiThread. mPlayerTimeInMs is the shared playback position: player
 * timestamps, image polling, timeline drags and the calendar result write it, and stopping or
 * resuming reads it. Snapshots are cached in an LruCache with at most one fetch in flight; two
 * timed loops run on the main thread, an ACCHandler message chain for auto-progression and a
 * self-reposting runnable that keeps the timeline end at the current time.
 */
package com.obtetra.acc_mobile.fragments.recorded_video.ampplayer_timeline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.collection.LruCache;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.activities.CalendarActivity;
import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.acc_mobile.commons.ACCApplication;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.dialog.DialogFactory;
import com.obtetra.acc_mobile.commons.stream.RecordedTimelineView;
import com.obtetra.acc_mobile.commons.stream.StreamBaseFragment;
import com.obtetra.acc_mobile.commons.stream.StreamMetaView;
import com.obtetra.acc_mobile.data.ConnectionResult;
import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.events.notification.CameraEvent;
import com.obtetra.acc_mobile.data.events.notification.CameraListUpdateEvent;
import com.obtetra.acc_mobile.data.gid.GidCamera;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.data.objects.Gateway;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.data.objects.Timeline.Timeline;
import com.obtetra.acc_mobile.exception.AMPPlayerErrorBundle;
import com.obtetra.acc_mobile.exception.AudioErrorBundle;
import com.obtetra.acc_mobile.exception.ErrorBundle;
import com.obtetra.acc_mobile.networks.rest.ObtetraService;
import com.obtetra.acc_mobile.ui.DebugOverlay;
import com.obtetra.acc_mobile.ui.UserInactivityMonitor;
import com.obtetra.acc_mobile.utils.LogUtils;
import com.obtetra.acc_mobile.utils.Util;
import com.obtetra.libampplayer.AMPCameraPerspective;
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream;
import com.obtetra.libampplayer.AMPPlayerView.AMPGlSurfaceView;
import com.obtetra.libampplayer.AMPStreamProvider.StreamProvider;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import static com.obtetra.acc_mobile.data.Constant.AUDIO_STATE.OFF;
import static com.obtetra.acc_mobile.data.Constant.AUDIO_STATE.ON;

/** A fragment responsible to show a recorded video  */
public class RecordedFragment_Timeline
    extends StreamBaseFragment
    implements RecordedFragmentMvpView_Timeline {
  /**
   * Argument keys written by newInstance and read back in onCreate.
   */
  private static final String SITE_ID = "site_id";
  private static final String CAMERA_ID = "camera_id";
  private static final String RECORDED_START_TIME = "recorded_start_time";
  private static final String FROM_LIVE_KEY = "from_live_key";
  /**
   * Placeholder ids that onCreate uses when the fragment was created without arguments.
   */
  private static final String INVALID_SITE_ID = "invalid_site_id";
  private static final String INVALID_CAMERA_ID = "invalid_camera_id";

  /**
   * HTTP status codes compared with the response code of an ExoPlayer InvalidResponseCodeException
   * in handleStreamErrorInvalidResponseCodeException; each one selects an error message.
   */
  private static final int STREAM_ERROR_INVALID_SESSION = 401;
  private static final int STREAM_ERROR_DEFAULT = 404;
  private static final int STREAM_ERROR_NOT_AVAILABLE = 410;
  private static final int STREAM_ERROR_INVALID_CODEC = 415;
  private static final int STREAM_ERROR_SITE_DISCONNECTED = 500;
  /**
   * Message id for the auto-progression loop; ACCHandler re-sends it to itself every
   * HANDLER_INTERVAL_AUTOPROGRESSION_MS while the loop runs.
   */
  private static final int UPDATE_AUTOPROGRESSION_LOOP = 1;

  // UI
  private AMPGlSurfaceView mAMPGlSurfaceView;
  /**
   * The three audio views overlap; the configAudio* methods use alpha and visibility so that only
   * one of idle button, loading indicator or playing indicator shows at a time.
   */
  private AppCompatImageButton mAudioStatusViewIdling;
  private AVLoadingIndicatorView mAudioStatusViewLoading;
  private AVLoadingIndicatorView mAudioStatusViewPlaying;
  /**
   * Several handlers read this overlay's visibility: connection events restart only while it is
   * up, timestamp updates never clear it, and single taps do nothing while it shows.
   */
  private FrameLayout mErrorStateOverlay;
  private TextView mErrorStateTapToRetry;
  private TextView mErrorStateTitle;
  private RecordedTimelineView mRecordedTimeline;
  private ProgressBar mProgressBar;
  private DebugOverlay mDebugOverlay;
  private ImageView mPlayPauseImage;
  private AppCompatImageButton mExpandToggle;
  private StreamMetaView mStreamMetaView;
  private FrameLayout mVideoViewContainer;
  private ConstraintLayout mButtonContainer;

  /**
   * Created once in onCreate and kept across recreation because the instance is retained; attached
   * to the view in configureUi and detached in onDestroy.
   */
  private RecordedFragmentPresenter_Timeline mPresenter;
  private Animation mFadeOutAnim;
  /**
   * Set by the hosting activity, cleared in onDetach and null-checked before use.
   */
  private CameraStreamActivity.OnStreamFragmentInteractionListener mListener;
  /**
   * Snapshot bitmaps keyed by the UTC ISO string of their timestamp; the size limit is in
   * kilobytes, see configureImageCache.
   */
  private LruCache<String, Bitmap> mSnapshotCache;
  private LogUtils mLogger;
  private EventBus mEventBus;

  /**
   * Created in onAttach and set to null in onDetach; every post/send helper at the end of the
   * class checks for null, so calls made while detached do nothing.
   */
  private Handler mHandler;

  /**
   * Taken from the selected gateway only on initStream's success path and passed to the presenter
   * whenever streams are reset or resumed; it stays null until that path runs once.
   */
  private ObtetraService mObtetraService;
  private GidCamera mGidCamera;
  private String mCameraId;
  private String mSiteId;
  private Site mSite;
  /**
   * Start time from the arguments; it is assigned only in onCreate and is passed to the timeline
   * as the event marker and to the calendar screen.
   */
  private DateTime mCurrentEventTime;
  /**
   * Current playback position in epoch milliseconds; see the overview for who writes and reads it.
   */
  private long mPlayerTimeInMs;
  /**
   * Right edge of the timeline: the current time at creation, then refreshed by the timeline
   * progression runnable.
   */
  private long mPlayerEndTimeInMs;

  long mPreviousPlaybackProgress;
  private Runnable mTimelineProgressionRunnable;

  /**
   * Period of the ACCHandler auto-progression loop.
   */
  private static final int HANDLER_INTERVAL_AUTOPROGRESSION_MS = 250;
  /**
   * Delay handed to postOnMainThreadWithDelay between two refreshes of the timeline end time.
   */
  private static final int TIMELINE_PROGRESSION_INTERVAL = 30;

  /**
   * Gate that keeps at most one snapshot fetch in flight: cleared when a request is sent, set
   * again on success, failure, or when the activity is gone at callback time.
   */
  private boolean shouldRequestNextSnapshot;
  /**
   * Set false on a cache hit so a fetch still in flight does not overwrite the cached image when
   * it returns (a double-tap request displays anyway).
   */
  private boolean shouldDisplayImage;
  /**
   * Toggled between ON and OFF by the idle audio button; forced to OFF when an audio stream fails
   * with any code other than -7.
   */
  private Constant.AUDIO_STATE mAudioState;

  /**
   * Flipped only by shouldStartAutoProgression and shouldStopAutoProgression;
   * toggleTimelineAutoProgression reads it to decide which one to call.
   */
  private boolean isTimelineAutoProgressing = false;
  /**
   * Copied from showErrorStateView's argument; the error overlay's touch listener acts only while
   * this is true.
   */
  private boolean isRetryEnable = false;
  private boolean mFromLive = false;
  /**
   * Set by configureFullScreenUI and configureUtilityScreenUI and used to pick icons and
   * backgrounds in configureExpandToggleLayout.
   */
  private boolean isFullScreen = false;
  /**
   * initStream starts the player only when this is true; onHiddenChanged and onDestroyView keep it
   * current.
   */
  private boolean isVisibleToUser = false;
  /**
   * True until the presenter first reports a player frame and again after onDetach; initStream
   * passes it as isDoubleTap so the first fetched snapshot is always drawn.
   */
  private boolean shouldResizeFrame = true;
  /**
   * Inactivity timer replaced on each onShouldUpdateStreams; it is started on PLAYING status and
   * stopped on every other status.
   */
  private UserInactivityMonitor monitor;

  /**
   * Factory that packs the arguments; the DateTime is stored as a Serializable and cast back in
   * onCreate.
   */
  public static RecordedFragment_Timeline newInstance(String siteId, String cameraId,
                                              DateTime timestamp, boolean fromLive) {
    RecordedFragment_Timeline fragment = new RecordedFragment_Timeline();
    Bundle args = new Bundle();
    args.putString(SITE_ID, siteId);
    args.putString(CAMERA_ID, cameraId);
    args.putSerializable(RECORDED_START_TIME, timestamp);
    args.putBoolean(FROM_LIVE_KEY, fromLive);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String siteId;
    String cameraId;
    DateTime timestamp;
    boolean fromLive;

    // Without arguments the fragment falls back to the placeholder ids and a start time one minute
    // before now in UTC.
    if (getArguments() != null) {
      siteId = getArguments().getString(SITE_ID);
      cameraId = getArguments().getString(CAMERA_ID);
      timestamp = (DateTime) getArguments().getSerializable(RECORDED_START_TIME);
      fromLive = getArguments().getBoolean(FROM_LIVE_KEY);
    } else {
      siteId = INVALID_SITE_ID;
      cameraId = INVALID_CAMERA_ID;
      timestamp = DateTime.now(DateTimeZone.UTC).minusMinutes(1);
      fromLive = false;
    }
    mFromLive = fromLive;
    mSiteId = siteId;
    mCameraId = cameraId;
    mGidCamera = new GidCamera(new GidSite(siteId), mCameraId);
    mCurrentEventTime = timestamp;
    // Playback starts at the event time and the timeline initially spans from there to the current
    // time.
    mPlayerTimeInMs = timestamp.getMillis();
    mPlayerEndTimeInMs = DateTime.now().getMillis();
    mPresenter = new RecordedFragmentPresenter_Timeline(mGidCamera);
    mPreviousPlaybackProgress = 0;
    shouldRequestNextSnapshot = true;
    shouldDisplayImage = true;
    mLogger = LogUtils.getLogger(getClass());
    mEventBus = EventBus.getDefault();
    // The cache and runnable are built here, before any view exists, because configureUi already
    // calls evictAll and onStart may start the progression runnable.
    mSnapshotCache = configureImageCache();
    mTimelineProgressionRunnable = configureTimelineProgressionRunnable();
    mAudioState = OFF;
    setHasOptionsMenu(true);
    // A retained instance keeps the presenter and all fields through activity recreation, so
    // onCreate runs once while onAttach and onCreateView run again.
    setRetainInstance(true);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The presenter is terminated first and then this view is detached from it; the metadata
    // surface is cleared last.
    mPresenter.terminate();
    mPresenter.detachView();
    mStreamMetaView.clearSurface();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // configureUi also attaches the presenter, so presenter callbacks that touch views can only
    // arrive after this runs.
    View rootView = inflater.inflate(R.layout.fragment_recorded_stream_timeline, container, false);
    configureUi(rootView);
    return rootView;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The context is cast to CameraStreamActivity, so hosting this fragment in any other activity
    // throws ClassCastException here.
    mHandler = new ACCHandler((CameraStreamActivity) context);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
    mHandler = null;
    // Reset so the first player start after the next attach draws its snapshot unconditionally
    // again.
    shouldResizeFrame = true;

    mSnapshotCache.evictAll();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registration is undone in onStop, and initStream runs on every start, so returning from the
    // background re-resolves site, gateway and player state.
    mEventBus.register(this);
    initStream();
  }

  @Override
  public void onDestroyView() {
    // Marking the fragment invisible keeps a later initStream from starting the player while no
    // view exists.
    isVisible(false);
    super.onDestroyView();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The presenter receives the last known position after the streams stop; the end-time runnable
    // and the bus subscription stop with it.
    stopVideo();
    mPresenter.handleOnStop(mPlayerTimeInMs);
    stopTimelienProgression();
    mEventBus.unregister(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pauses all presenter streams when the fragment leaves the foreground; onStop then stops them
    // fully.
    pauseVideo(false);
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Hiding does a full stop, cancels every handler message, and detaches the GL surface from its
    // container.
    if (hidden) {
      stopVideo();
      mPresenter.handleOnStop(mPlayerTimeInMs);
      removeAllCallbacksAndMessages();
      stopTimelienProgression();
      mVideoViewContainer.removeView(mAMPGlSurfaceView);
    } else {
      // Re-added at index 0 so it sits beneath the overlays; the parent check keeps addView from
      // throwing for a view that already has a parent.
      if (mAMPGlSurfaceView.getParent() == null) {
        mVideoViewContainer.addView(mAMPGlSurfaceView, 0);
      }
      // Resumes at the saved position with the presenter's existing player rather than a fresh
      // initPlayer.
      resumeStream(new DateTime(mPlayerTimeInMs, DateTimeZone.UTC), mAMPGlSurfaceView, false);
    }
    isVisible(!hidden);
  }

  @Override
  public void isVisible(boolean isVisible) {
    isVisibleToUser = isVisible;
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
    }

    return super.onOptionsItemSelected(item);
  }

  /////////////////////////////////////////////////
  ///////////////// EVENT BUS OPS /////////////////
  /////////////////////////////////////////////////

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(CameraEvent event) {
    // Only events for this fragment's camera matter. When connected, streaming restarts only if
    // the error overlay is up and no spinner shows, so a healthy stream is left alone; when not
    // connected, playback stops and the overlay shows the camera text if the site is
    // authenticated, otherwise the site text.
    if (event.gidCamera.equals(mGidCamera)) {
      if (Util.getCameraConnectionStatus(event.gidCamera).status == ConnectionResult.Status.CONNECTED) {
        if (mErrorStateOverlay.getVisibility() == View.VISIBLE &&
                mProgressBar.getVisibility() != View.VISIBLE) {
          hideErrorStateView(false);
          stopVideo();
          initStream();
        }
      } else {
        stopVideo();
        stopTimelienProgression();
        mPresenter.handleOnStop(mPlayerTimeInMs);
        Site site = MainController.Companion.getInstance().getSite(new GidSite(mSiteId));
        showErrorStateView(site != null && (site.getStatus() == Site.SiteStatus.AUTHENTICATED ||
                site.getStatus() == Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION)
                        ? getString(R.string.fragment_camera_live_error_text_camera)
                        : getString(R.string.fragment_camera_live_error_text_site),
                        false);
        // The timeline gets the same bounds it would get on success so it can draw its error state
        // at the current position.
        mRecordedTimeline.showErrorState(
                mCurrentEventTime.getMillis(),
                mPlayerTimeInMs,
                mPlayerEndTimeInMs,
                mPresenter.getTimelinePointedTime(),
                mPresenter.getTimelineDuration(),
                mFromLive);
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(CameraListUpdateEvent event) {
    if (Util.getCameraConnectionStatus(mGidCamera).status == ConnectionResult.Status.CONNECTED) {
      if (mErrorStateOverlay.getVisibility() == View.VISIBLE &&
          mProgressBar.getVisibility() != View.VISIBLE) {
        hideErrorStateView(false);
        stopVideo();
        initStream();
      }
    } else {
      stopVideo();
      stopTimelienProgression();
      mPresenter.handleOnStop(mPlayerTimeInMs);
      Site site = MainController.Companion.getInstance().getSite(new GidSite(mSiteId));
      showErrorStateView(site != null && (site.getStatus() == Site.SiteStatus.AUTHENTICATED ||
              site.getStatus() == Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION)
              ? getString(R.string.fragment_camera_live_error_text_camera)
              : getString(R.string.fragment_camera_live_error_text_site),
          false);
      mRecordedTimeline.showErrorState(
              mCurrentEventTime.getMillis(),
              mPlayerTimeInMs,
              mPlayerEndTimeInMs,
              mPresenter.getTimelinePointedTime(),
              mPresenter.getTimelineDuration(),
              mFromLive);
    }
  }

  /////////////////////////////////////////////////
  ////////////////// UI CALLBACK //////////////////
  /////////////////////////////////////////////////

  @Override
  public void enableFullScreenMode(boolean animate) {

    // Enable and disable behave the same: the presenter's handleDoubleTap decides the mode switch
    // and later calls onFullScreenOn or onFullScreenOff; the animated variant does nothing.
    if (!animate) {
      mAMPGlSurfaceView.clearView();
      mPresenter.handleDoubleTap(mAMPGlSurfaceView);
    }
  }

  @Override
  public void disableFullScreenMode(boolean animate) {

    if (!animate) {
      mAMPGlSurfaceView.clearView();
      mPresenter.handleDoubleTap(mAMPGlSurfaceView);
    }
  }

  @Override
  public void setStreamFragmentInteractionListener(CameraStreamActivity.OnStreamFragmentInteractionListener listener) {
    mListener = listener;
  }

  @Override
  public void onVideoAnalyticsAvailable() {
    // Analytics are switched on in the presenter as soon as they are reported available, and the
    // toggle is shown selected.
    mRecordedTimeline.videoAnalyticButton_On();
    mRecordedTimeline.setAnalyticToggleVisibility(true);
    mPresenter.switch_On_videoAnalytic();
  }

  @Override
  public void onVideoAnalyticsUnavailable(boolean showToggle, ErrorBundle error) {
    // The toggle stays visible only when the presenter asks for it; the reason is logged at info
    // level.
    mRecordedTimeline.videoAnalyticButton_Off();
    mRecordedTimeline.setAnalyticToggleVisibility(showToggle);
    mLogger.info(error.getErrorMessage());
  }

  @Override
  public void onSwitch_On_VideoAnalyticFail(ErrorBundle error) {
    mLogger.warn(error.getErrorMessage());
    mRecordedTimeline.videoAnalyticButton_Off();
  }

  @Override
  public void onSwitch_Off_VideoAnalyticFail(ErrorBundle error) {
    mLogger.warn(error.getErrorMessage());
    mRecordedTimeline.videoAnalyticButton_On();
  }
  @Override
  public void onMetaDataStart() {
    // Old boxes are wiped so they don't linger over the new metadata period.
    mStreamMetaView.clearSurface();
  }

  @Override
  public void onMetaDataError(ErrorBundle error) {
    mLogger.warn(error.getErrorMessage());
  }

  @Override
  public void onMetaDataReceived(ArrayList<RectF> person_boxes, ArrayList<RectF> vehicle_boxes) {
    // postInvalidate is used because this callback may arrive off the main thread, where
    // invalidate is not allowed.
    mStreamMetaView.setBoxes(person_boxes, vehicle_boxes);
    mStreamMetaView.postInvalidate();

    if (mDebugOverlay.getVisibility() == View.VISIBLE) {
      // Debug text such as "P:2, V:1", or an empty string when both lists are empty.
      String info = person_boxes.isEmpty() && vehicle_boxes.isEmpty() ? "" :
              "P:" + person_boxes.size() + ", " + "V:" + vehicle_boxes.size();
      if (getActivity() != null) {
        getActivity().runOnUiThread(() -> mDebugOverlay.updateBoundingBoxDebugInfo(info));
      }
    }
  }

  @Override
  public void shouldUpdateVideoProgress() {
  }

  @Override
  public void shouldStartPlayerStatusLoop() {
    // Pan and zoom are enabled once the player status loop starts.
    mAMPGlSurfaceView.setAllowPanAndZoom(true);
  }

  @Override
  public void shouldPausePlayerStatusLoop() {
  }

  @Override
  public void onShouldUpdatePlayerFrame(FrameLayout.LayoutParams layoutParams,
                                                float scaleX,
                                                float scaleY) {
    if (getActivity() != null) {
      // Sizes both the GL surface and the box overlay to the presenter's layout so the boxes align
      // with the video, then starts metadata loading when analytics are enabled.
      getActivity().runOnUiThread(() -> {
        mAMPGlSurfaceView.setupMatrix(scaleX, scaleY);
        mAMPGlSurfaceView.updateVideoSize(layoutParams.width, layoutParams.height);

        mStreamMetaView.setLayoutParams(layoutParams);
        mStreamMetaView.setDimension(layoutParams.width, layoutParams.height);

        // Later initStream calls now pass false, so snapshots follow the normal cache rules.
        shouldResizeFrame = false;

        if (MainController.Companion.getInstance().isVideoAnalyticsEnabled()) {
          metaDataLoadingStart();
        }

        // send a synthetic ACTION_UP touch to the surface view
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 50,
                                               MotionEvent.ACTION_UP, 0, 0, 0);
        // Passed with false as the second argument, unlike the container's touch listener which
        // passes true.
        mAMPGlSurfaceView.handleTouch(event, false);
      });
    }
  }

  @Override
  public void onShouldUpdateStreams(StreamProvider mp4StreamProvider) {

    // An idle limit of 0 blocks playback and shows the inactivity message without retry; a
    // positive limit installs a new monitor; a negative value plays with no monitor.
    long inactivityTime = MainController.Companion.getInstance().getConnectionIdleTime(mGidCamera);

    if (inactivityTime == 0) {
      if (getActivity() != null) {
        getActivity().runOnUiThread(() -> {
          hideLoading();
          showErrorStateView(getString(R.string.turn_message_user_inactivity), false);
        });
      }
      return;
    }
    // A positive idle time limit is set
    else if (inactivityTime > 0) {

      // If previous paused session held a monitor, end the previous monitor session
      if (monitor != null) {
        // Stops the previous monitor's timer before it is replaced, so two timers never run at
        // once.
        monitor.stopTimer();
      }

      // Created but not started; onShouldUpdatePlayerStatus starts it on PLAYING. When it fires it
      // pauses playback and shows the inactivity message with tap-to-retry enabled.
      monitor = new UserInactivityMonitor(inactivityTime, timeMilli -> {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
          pauseVideo(true);
          showErrorStateView(getString(R.string.turn_message_user_inactivity), true);
        });
      });
    }

    // Starts playback with the surface's current geometry and position; audio is requested only
    // when the audio state is ON.
    mPresenter.playStream(mAMPGlSurfaceView.getContentRect(),
                          mAMPGlSurfaceView.getContentOffset(),
                          mAMPGlSurfaceView.getScaleValue(),
                          mPlayerTimeInMs,
                          ON == mAudioState);

    if (getActivity() != null) {
      getActivity().runOnUiThread(() -> {
        if(mp4StreamProvider != null) {

          // Audio Icon
          if (mp4StreamProvider.getAudioStreams() != null && !mp4StreamProvider.getAudioStreams().isEmpty()) {
            mAudioStatusViewIdling.setVisibility(View.VISIBLE);
          } else {
            mAudioStatusViewIdling.setVisibility(View.INVISIBLE);
          }
        }
      });
    }
  }

  @Override
  public void onShouldUpdateDebugInfo(StreamProvider videoStreamProvider,
                                              StreamProvider audioStreamProvider) {
    // Debug text is built only while the overlay is visible.
    if (getActivity() != null && mDebugOverlay.getVisibility() == View.VISIBLE) {
      getActivity().runOnUiThread(() -> {
        // Formats the manifest range as "Start:<time> End:<time>", or "N/A" when there is no
        // provider.
        String videoManifestInfo = videoStreamProvider != null ?
            "Start:" + Util
                 .getDisplayTimestamp(new DateTime(videoStreamProvider.getStartTime())) +
                " End:" + Util.getDisplayTimestamp(new DateTime(videoStreamProvider.getEndtime()))
            : "N/A";

        String audioManifestInfo = audioStreamProvider != null ?
                                       "Start:" + Util
                                                      .getDisplayTimestamp(new DateTime(
                                                          audioStreamProvider.getStartTime()))
                                           + " End:" + Util.getDisplayTimestamp(new DateTime(
                                               audioStreamProvider.getEndtime()))
                                       : "N/A";

        mDebugOverlay.updateMPDDebugInfo(videoManifestInfo, audioManifestInfo);

        if(videoStreamProvider != null && videoStreamProvider.getAudioStreams() != null && !videoStreamProvider.getAudioStreams().isEmpty()) {
          // Only the first audio stream from the iterator is shown; it is cast to AMPAudioStream
          // to reach the URL and sampling rate.
          AMPAudioStream ampAudioStream = (AMPAudioStream) videoStreamProvider.getAudioStreams().iterator().next();
          String audioStreamInfo = ampAudioStream.getStreamUrl() != null ? ampAudioStream.getStreamUrl()
                                           : "Could not get Audio Stream url";
          mDebugOverlay.updateAudioDebugInfo(audioStreamInfo,
                                             String.valueOf(ampAudioStream.getAudioSamplingRate()));
        }
      });
    }
  }

  @Override
  public void onUpdatingStreamInprogress() {
    // Spinner changes are posted to the UI thread because these callbacks may arrive from player
    // threads.
    Activity activity = getActivity();
    if (activity != null) {
      activity.runOnUiThread(this::showLoading);
    }
  }

  @Override
  public void onUpdatingStreamCompleted() {
    Activity activity = getActivity();
    if (activity != null) {
      activity.runOnUiThread(this::hideLoading);
    }
  }

  @Override
  public void onStreamError(AMPStream stream, AMPPlayerErrorBundle error) {
    // Error handling touches views, so it is posted to the UI thread.
    if (getActivity() != null) {
      getActivity().runOnUiThread(
          () -> handleStreamError(stream, error)
      );
    }
  }

  @Override
  public void onGetManifestError(AMPPlayerErrorBundle error) {
    if (getActivity() != null) {
      getActivity().runOnUiThread(() -> handleManifestError(error));
    }
  }

  @Override
  public void onAudioStreamBegin() {
    if (getActivity() != null) {
      // When audio starts, the animated indicator shows unless the player is paused; if paused,
      // the idle button shows the active speaker icon.
      getActivity().runOnUiThread(() -> configAudioPlaying(mPresenter.getPlayerStatus() != AMPPlayerStatus.PAUSED));
    }
  }

  @Override
  public void onAudioStreamEnd() {
    // Do Nothing
  }

  @Override
  public void onAudioStreamError(AudioErrorBundle errorBundle) {
    if (getActivity() != null) {
      getActivity().runOnUiThread(() -> {
        // Error code -7 only resets the icon; any other code shows the dialog and switches audio
        // OFF so the next tap tries again.
        if (errorBundle.getErrorCode() != -7) {
          showAudioUnableToStreamDialog();
          mAudioState = OFF;
        }
        configAudioIdling();
      });
    }
  }

  @Override
  public void onShouldUpdateTimestamp(long videoTimestamp, long packetBufferSize,
      long frameBufferSize, boolean isAutoProgressing) {

    Activity activity = getActivity();
    if (activity != null) {

      // A zero timestamp is ignored, so the position never resets to the epoch.
      if (videoTimestamp == 0) {
        return;
      }

      // The position is stored on the calling thread before any UI work is posted.
      mPlayerTimeInMs = videoTimestamp;

      updateTimestamp(videoTimestamp);

      if (activity != null) {
        activity.runOnUiThread(() -> {
          // Overlays clear here only while playing, when neither the error overlay nor the spinner
          // is visible, and when not auto-progressing. An overlay already on screen stays until
          // the PLAYING status handler removes it.
          boolean videoIsFullyVisible = true;
          if (mErrorStateOverlay.getVisibility() == View.VISIBLE ||
              mProgressBar.getVisibility() == View.VISIBLE) {
            videoIsFullyVisible = false;
          }
          if (mDebugOverlay.getVisibility() == View.VISIBLE) {
            mDebugOverlay.updateDebugInfo(videoTimestamp, packetBufferSize, frameBufferSize);
          }
          if (mPresenter.getPlayerStatus() == AMPPlayerStatus.PLAYING && videoIsFullyVisible && !isAutoProgressing) {
            hideSnapshotView();
            hideLoading();
            hideErrorStateView(false);
          }
        });
      }
    }
  }

  @Override
  public void onShouldUpdatePlayerStatus(AMPPlayerStatus status) {
    mLogger.debug("Player status changed to " + status.toString());
    if (getActivity() != null) {
      getActivity().runOnUiThread(() -> {
        // PLAYING clears overlays (once the presenter has a non-zero timestamp), starts the
        // end-time refresh and the inactivity timer. PAUSED and STOPPED hide the spinner. FINISHED
        // shows a snapshot of the last position under an empty overlay. Any other status shows the
        // spinner. Every non-playing status stops the inactivity timer.
        switch (status) {
          case PLAYING:
            if (mPresenter.getTimestamp() != 0) {
              hideLoading();
              hideErrorStateView(false);
              mAMPGlSurfaceView.setAllowPanAndZoom(true);
            }
            startTimelineProgression();
            shouldStartPlayerStatusLoop();
            if (monitor != null) {
              monitor.startTimer();
            }
            break;
          case PAUSED:
          case STOPPED:
            hideLoading();
            shouldPausePlayerStatusLoop();
            if (monitor != null) {
              monitor.stopTimer();
            }
            break;
          case FINISHED:
            hideLoading();
            showSnapshotView();
            // Fetches a still of the last reported position so the surface doesn't go blank when
            // playback ends.
            getSnapshotWithTimestamp(mPlayerTimeInMs, false, mPresenter.getContainerSize());
            showErrorStateView("", false);
            shouldPausePlayerStatusLoop();
            // The presenter is told where playback ended, using the last position reported by the
            // player.
            mPresenter.handleStreamFinish(mPlayerTimeInMs);
            if (monitor != null) {
              monitor.stopTimer();
            }
            break;
          default:
            showLoading();
            if (monitor != null) {
              monitor.stopTimer();
            }
            break;
        }
      });
    }
  }

  private void showSnapshotView() {
  }

  private void hideSnapshotView() {
    // Removing the bitmap lets decoded video frames show instead of the still snapshot.
    mAMPGlSurfaceView.setAllowPanAndZoom(true);
    mAMPGlSurfaceView.removeBitmap();
  }

  @Override
  public void shouldAnimatePlayingStatus() {
    // mPlayPauseImage rests at alpha 0; this flashes the icon at 0.8 and fades it out with
    // mFadeOutAnim.
    mPlayPauseImage.setAlpha(0.8f);
    mPlayPauseImage.setImageDrawable(getActivity().getDrawable(R.drawable.ic_play));
    mPlayPauseImage.startAnimation(mFadeOutAnim);
  }

  @Override
  public void shouldAnimatePausedStatus() {
    mPlayPauseImage.setAlpha(0.8f);
    mPlayPauseImage.setImageDrawable(getActivity().getDrawable(R.drawable.ic_pause));
    mPlayPauseImage.startAnimation(mFadeOutAnim);
  }

  @Override
  public void onFullScreenOn() {
    // Presenter callbacks that apply the layout for the mode the presenter chose.
    configureFullScreenUI();
  }

  @Override
  public void onFullScreenOff() {
    configureUtilityScreenUI();
  }

  @Override
  public void onCodecNameReceived(String codec) {
    // The overlay update is posted to the UI thread, while the timeline receives the codec on the
    // calling thread.
    if (getActivity() != null) {
      getActivity().runOnUiThread(() -> mDebugOverlay.updateCodecName(codec));
      mRecordedTimeline.setCodec(codec);
    }
  }

  @Override
  public void onError(final String text, ErrorBundle error) {
    mLogger.warn(text);
  }

  @Override
  public void onUpdateSnapshot(long time, boolean isDoubleTap, PointF container) {
    // Clears any error overlay and shows the still for the requested time.
    hideErrorStateView(false);
    showSnapshotView();
    getSnapshotWithTimestamp(time, isDoubleTap, container);
  }

  @Override
  public void onImagePollUpdating(Bitmap bitmap, long timestamp) {

    // Polled image frames move the position just like video timestamps; zero is ignored the same
    // way.
    if (timestamp == 0) {
      return;
    }

    mPlayerTimeInMs = timestamp;

    updateTimestamp(timestamp);

    if (getActivity() != null) {
      getActivity().runOnUiThread(() -> {
        mAMPGlSurfaceView.setImageBitmap(bitmap, false);
        hideLoading();
        hideErrorStateView(false);
      });
    }
  }

  /**
   * Requires mSite, which initStream sets just before calling this. Base and manifest URLs are
   * built from the site's selected gateway, its session token and the camera id, then a snapshot
   * of the current position is drawn until video arrives.
   */
  private void initPlayer(DateTime timestamp, AMPGlSurfaceView glk, boolean isDoubleTap) {
    if (getActivity() != null) {
      Gateway gateway = MainController.Companion.getInstance().getGateway(mSite.getGatewaySelected());
      showSnapshotView();
      mPresenter.initPlayer(getActivity(), mGidCamera,
                            Util.computeBaseUrl(gateway, mSite),
                            Util.computeMPDUrlRecorded(mSite.getGatewaySelected(), mSite.getSessionToken(), mCameraId),
                            gateway.getObtetraService(),
                            timestamp,
                            glk);
      // Requested after the presenter has been initialised with the surface; the container size
      // comes from the presenter.
      getSnapshotWithTimestamp(mPlayerTimeInMs, isDoubleTap, mPresenter.getContainerSize());
    } else {
      mLogger.warn("Could not init player: Activity is null");
    }
  }

  /**
   * Unlike initPlayer, reuses the presenter's player and the service saved by the last successful
   * initStream; the still is drawn first so the surface isn't empty while streams reconnect.
   */
  private void resumeStream(DateTime timestamp, AMPGlSurfaceView glk, boolean isDoubleTap) {
    if (getActivity() != null) {
      showSnapshotView();
      getSnapshotWithTimestamp(mPlayerTimeInMs, isDoubleTap, mPresenter.getContainerSize());
      mPresenter.initStream(mGidCamera, timestamp, mObtetraService);
    } else {
      mLogger.warn("Could not init player: Activity is null");
    }
  }

  /**
   * Checks, in order, network, site and camera records, a selected gateway, that gateway's
   * connected status, and site authentication. Each failure shows its own error text and the
   * timeline's error state. Only full success saves the gateway service, checks analytics,
   * configures the timeline and fetches records.
   */
  private void initStream() {
    if (Util.isNetworkAvailable()) {
      mSite = MainController.Companion.getInstance().getSite(new GidSite(mSiteId));
      Camera camera = MainController.Companion.getInstance().getCamera(mGidCamera);
      if (camera == null || mSite == null) {
        showErrorStateView(mSite == null ? getString(R.string.fragment_camera_live_error_text_site)
                                   : getString(R.string.fragment_camera_live_error_text_camera),
                                   false);
        mRecordedTimeline.showErrorState(
                mCurrentEventTime.getMillis(),
                mPlayerTimeInMs,
                mPlayerEndTimeInMs,
                mPresenter.getTimelinePointedTime(),
                mPresenter.getTimelineDuration(),
                mFromLive);
        return;
      }

      if (mSite.getGatewaySelected() != null) {
        Gateway gateway = MainController.Companion.getInstance().getGateway(mSite.getGatewaySelected());
        if (gateway != null && Gateway.GatewayStatus.connected == gateway.getStatus()) {
          Site.SiteStatus status = mSite.getStatus();
          if (status == Site.SiteStatus.AUTHENTICATED || status == Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION) {
            mObtetraService = gateway.getObtetraService();
            mPresenter.checkVideoAnalyticsCapability(mSite, camera, MainController.Companion.getInstance().isVideoAnalyticsEnabled());
            mRecordedTimeline.setTimelineStartEndTime(
                    mCurrentEventTime.getMillis(),
                    mPlayerTimeInMs,
                    mPlayerEndTimeInMs,
                    mPresenter.getTimelinePointedTime(),
                    mPresenter.getTimelineDuration(),
                    mPresenter.getTimelineSavedScale(),
                    mFromLive);
            // The fetch window spans three timeline durations each side of the position: with
            // duration 3,600,000 and position 10,000,000,000 it is 9,989,200,000 to
            // 10,010,800,000. The 3L keeps the product in long arithmetic.
            mPresenter.getRecordedTimeline(mSite, mCameraId, mPlayerTimeInMs,
                                            mPlayerTimeInMs - mPresenter.getTimelineDuration() * 3L,
                                            mPlayerTimeInMs + mPresenter.getTimelineDuration() * 3L,
                                            (int) mPresenter.getTimelineMarkerUnit());
            // A hidden fragment still loads its timeline; the player starts later from
            // onHiddenChanged.
            if (isVisibleToUser) {
              initPlayer(new DateTime(mPlayerTimeInMs, DateTimeZone.UTC), mAMPGlSurfaceView, shouldResizeFrame);
            }
            updateTimestamp(mPlayerTimeInMs);
          } else {
            showErrorStateView(getString(R.string.fragment_camera_live_error_text_site), false);
            mRecordedTimeline.showErrorState(
                    mCurrentEventTime.getMillis(),
                    mPlayerTimeInMs,
                    mPlayerEndTimeInMs,
                    mPresenter.getTimelinePointedTime(),
                    mPresenter.getTimelineDuration(),
                    mFromLive);
          }
        } else {
          showErrorStateView(getString(R.string.fragment_camera_live_error_text_site), false);
          mRecordedTimeline.showErrorState(
                  mCurrentEventTime.getMillis(),
                  mPlayerTimeInMs,
                  mPlayerEndTimeInMs,
                  mPresenter.getTimelinePointedTime(),
                  mPresenter.getTimelineDuration(),
                  mFromLive);
        }
      } else {
        showErrorStateView(getString(R.string.fragment_camera_live_error_text_site), false);
        mRecordedTimeline.showErrorState(
                mCurrentEventTime.getMillis(),
                mPlayerTimeInMs,
                mPlayerEndTimeInMs,
                mPresenter.getTimelinePointedTime(),
                mPresenter.getTimelineDuration(),
                mFromLive);
      }
    } else {
      showErrorStateView(getString(R.string.fragment_camera_live_error_text_network), false);
      mRecordedTimeline.showErrorState(
              mCurrentEventTime.getMillis(),
              mPlayerTimeInMs,
              mPlayerEndTimeInMs,
              mPresenter.getTimelinePointedTime(),
              mPresenter.getTimelineDuration(),
              mFromLive);
      mLogger.warn("Could not play video, network is down");
    }
  }

  private void pauseVideo(boolean isPausedByScreenLock) {
    // Pauses every presenter stream; the flag argument does not change what happens.
    mPresenter.pauseAllStreams();
  }

  private void stopVideo() {
    mPresenter.stopStream();
    mPresenter.stopLoadingMetaData();
    // Clearing every handler message also ends the auto-progression loop chain.
    removeAllCallbacksAndMessages();

    mStreamMetaView.clearSurface();
    mAMPGlSurfaceView.clearView();

  }

  private void showLoading() {
    mProgressBar.setVisibility(View.VISIBLE);
  }

  private void hideLoading() {
    mProgressBar.setVisibility(View.INVISIBLE);
  }

  /**
   * Resets the audio icons when the idle button is showing, turns off pan and zoom under the
   * overlay, and hides the spinner so only one state shows. An empty text gives a blank overlay
   * that just covers the video.
   */
  private void showErrorStateView(String text, boolean isRetryEnable) {
    if (mAudioStatusViewIdling.getVisibility() == View.VISIBLE) {
      configAudioIdling();
    }
    mAMPGlSurfaceView.setAllowPanAndZoom(false);
    mErrorStateTitle.setText(text);
    if (isRetryEnable) {
      this.isRetryEnable = true;
      mErrorStateTapToRetry.setText(getString(R.string.fragment_camera_live_error_text_tap_to_retry));
    } else {
      this.isRetryEnable = false;
      mErrorStateTapToRetry.setText("");
    }
    hideLoading();
    mErrorStateOverlay.setVisibility(View.VISIBLE);
  }

  /**
   * With isRetryView true the texts clear but the overlay stays up to cover the video while
   * streams restart; otherwise the overlay is hidden too.
   */
  private void hideErrorStateView(boolean isRetryView) {
    mAMPGlSurfaceView.setAllowPanAndZoom(true);
    if (isRetryView) {
      mErrorStateTitle.setText("");
      mErrorStateTapToRetry.setText("");
    } else {
      mErrorStateTitle.setText("");
      mErrorStateTapToRetry.setText("");
      mErrorStateOverlay.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Full screen uses the dark circular backgrounds and the collapse icon; the normal layout uses
   * the utility-button backgrounds and the expand icon.
   */
  private void configureExpandToggleLayout() {
    if (isFullScreen) {
      mExpandToggle.setImageDrawable(getContext().getDrawable(R.drawable.ic_view_collapse));
      mExpandToggle.setBackground(getResources().getDrawable(R.drawable.bg_circular_dark_transparent_solid));

      mAudioStatusViewIdling.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_dark_audio_output));
      mAudioStatusViewLoading.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_dark_audio_output));
      mAudioStatusViewPlaying.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_dark_audio_output_active));
    } else {
      mExpandToggle.setImageDrawable(getContext().getDrawable(R.drawable.ic_view_expand));
      mExpandToggle.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_expand));

      mAudioStatusViewIdling.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_audio_output));
      mAudioStatusViewLoading.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_audio_output));
      mAudioStatusViewPlaying.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_audio_ouput_active));
    }
  }

  private void updateTimestamp(long timestamp) {
    mRecordedTimeline.setTimestamp(timestamp);
  }

  /**
   * Forwards one auto-progression tick to the presenter.
   */
  public void updateAutoProgression() {
    mPresenter.autoTimelineProgression();
  }

  @Override
  public void shouldUpdateTimelineInfo(Timeline timeline, Timeline.Storage storage) {
    if (getActivity() != null) {
      getActivity().runOnUiThread(
          () -> mRecordedTimeline.setTimelineRecordPeriod(timeline.getTimelineInfoForCamera(mCameraId), storage));
    }
  }

  @Override
  public void shouldLoadMoreTimelineInfo(long timestamp, long start, long end, int scalePerMilli) {
    mPresenter.getRecordedTimeline(mSite, mCameraId, timestamp, start, end, scalePerMilli);
    mSnapshotCache.evictAll();
  }

  @Override
  public void onSnapshotUnavailable() {
    showErrorStateView("", false);
    hideLoading();
  }

  @Override
  public void shouldStartAutoProgression() {
    isTimelineAutoProgressing = true;
    removeMessagesFromHandler(UPDATE_AUTOPROGRESSION_LOOP);
    sendMessageToHandler(UPDATE_AUTOPROGRESSION_LOOP);
    postRunnable(() -> {
      mStreamMetaView.clearSurface();
      hideLoading();
    });
  }

  @Override
  public void shouldStopAutoProgression() {
    // Removing the pending message breaks the chain, because ACCHandler schedules the next tick
    // only while handling the current one.
    isTimelineAutoProgressing = false;
    removeMessagesFromHandler(UPDATE_AUTOPROGRESSION_LOOP);
  }

  /////////////////////////////////////////////////
  ////////////////// INTERACTION //////////////////
  /////////////////////////////////////////////////

  @Override
  public void toggleTimelineAutoProgression() {
    // The icon shows the state being entered: pause when stopping, play when starting.
    if (isTimelineAutoProgressing) {
      shouldAnimatePausedStatus();
      shouldStopAutoProgression();
    } else {
      shouldAnimatePlayingStatus();
      shouldStartAutoProgression();
    }
  }

  private void configureUi(View rootView) {

    mAMPGlSurfaceView = rootView.findViewById(R.id.glk_view);
    mErrorStateOverlay = rootView.findViewById(R.id.fragment_recorded_stream_error_state);
    mErrorStateTitle = rootView.findViewById(R.id.fragment_recorded_stream_error_state_title);
    mErrorStateTapToRetry = rootView.findViewById(R.id.fragment_recorded_stream_error_state_tap_to_retry);
    mStreamMetaView = rootView.findViewById(R.id.stream_meta_view);
    mRecordedTimeline = rootView.findViewById(R.id.recorded_timeline);
    mPlayPauseImage = rootView.findViewById(R.id.fragment_recorded_stream_playpause_image);
    mProgressBar = rootView.findViewById(R.id.fragment_recorded_stream_progressbar);
    mFadeOutAnim = AnimationUtils.loadAnimation(ACCApplication.getInstance(), R.anim.fadeout);
    mVideoViewContainer = rootView.findViewById(R.id.video_view_container);
    mDebugOverlay = rootView.findViewById(R.id.video_view_debug_overlay);
    mButtonContainer = rootView.findViewById(R.id.button_container);
    mExpandToggle = rootView.findViewById(R.id.btn_expand_toggle);
    mAudioStatusViewIdling = rootView.findViewById(R.id.btn_audio_output);
    mAudioStatusViewLoading = rootView.findViewById(R.id.view_audio_status_loading);
    mAudioStatusViewPlaying = rootView.findViewById(R.id.view_audio_status_steaming);

    // Before Lollipop the spinner is tinted through a color filter on its indeterminate drawable.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      mProgressBar.getIndeterminateDrawable()
          .setColorFilter(ContextCompat.getColor(getActivity(), R.color.video_view_progress_bar_color),
              PorterDuff.Mode.SRC_IN);
    }

    mRecordedTimeline
        .setListener(new RecordedTimelineView
                         .RecordedTimelineListener() {
      @Override
      public void onTimelineInitializing(long timestamp, boolean hasRecords, boolean isMarkByDay, int scale, int scalePerMilli, float savedScale) {
        // The timeline's current scale settings go to the presenter; the content description holds
        // the timestamp as a millisecond string.
        mPresenter.handleTimelineProgressUpdate(timestamp, hasRecords, isMarkByDay, scale, scalePerMilli, savedScale);
        mRecordedTimeline.setContentDescription(String.valueOf(timestamp));
      }

      @Override
      public void onTimelineUpdateStart(long timestamp) {
        // A drag begins: playback and boxes are cleared and no spinner is shown while the user
        // scrubs.
        stopVideo();
        showSnapshotView();
        hideLoading();
        mStreamMetaView.clearSurface();
        mRecordedTimeline.setContentDescription(String.valueOf(timestamp));
      }

      @Override
      public void onTimelineUpdating(long timestamp, boolean hasRecords, boolean isMarkByDay, int scale, int scalePerMilli, float savedScale, float offsetTime) {
        // Scrubbing cancels auto-progression and moves the shared position along with the drag.
        shouldStopAutoProgression();
        mPlayerTimeInMs = timestamp;
        mPresenter.handleTimelineProgressUpdate(timestamp, hasRecords, isMarkByDay, scale, scalePerMilli, savedScale);
      }

      @Override
      public void onTimelineUpdateComplete(long timestamp) {
        // On release, streams restart at the chosen time; if audio was on, the playing indicator
        // shows right away.
        mPresenter.resetAllStreams(mGidCamera, timestamp, mObtetraService);
        if (mAudioState == ON) { configAudioPlaying(true); }
        mStreamMetaView.clearSurface();
        mRecordedTimeline.setContentDescription(String.valueOf(timestamp));
      }

      @Override
      public void onAnalyticsToggleTapped(View view) {
        // The toggle's selected state tells which direction to switch.
        ImageButton toggle = (ImageButton) view;

        if (toggle.isSelected()) {
          toggle_Off_VideoAnalytic(toggle);
        } else {
          toggle_On_VideoAnalytic(toggle);
        }
      }

      @Override
      public void onCalendarToggleTapped() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
          // The calendar receives site, camera and current position; the event time is added only
          // when the activity's video type is 1. Video stops before leaving, and request code 1 is
          // matched in onActivityResult.
          Intent intent = new Intent(activity, CalendarActivity.class);
          intent.putExtra("SITE_ID", mSiteId);
          intent.putExtra("CAMERA_ID", mCameraId);
          intent.putExtra("SELECTED_DATE", mPlayerTimeInMs);

          if (((CameraStreamActivity)activity).getVideoType() == 1) {
            intent.putExtra("CURRENT_EVENT", mCurrentEventTime.getMillis());
          }

          stopVideo();
          showSnapshotView();

          mStreamMetaView.clearSurface();
          startActivityForResult(intent, 1);
        }
      }

      @Override
      public void onTimelineAutoUpdating(long timestamp, int scale, int scalePerMilli) {

        // determine if we are reaching the end of current recorded timeline
        // setup thresh hold value.
        long thresh = mPlayerEndTimeInMs - timestamp;
        boolean shouldTimelineInfoUpdate = thresh < (scale / 2)
                                           ? true
                                           : false;

        // notify presenter for update timeline
        if (shouldTimelineInfoUpdate) {
          mPresenter.handleTimelineInfoUpdate(timestamp, scale, scalePerMilli, true);
        }
      }
    });

    // Attached only after the timeline listener is set, so reset callbacks find a fully wired
    // view.
    mPresenter.attachView(this);
    mPresenter.onResetViews();

    mAMPGlSurfaceView.setAllowPanAndZoom(true);
    mAMPGlSurfaceView.setListener(configurePanZoomVideoViewListener());
    mPlayPauseImage.setAlpha(0.0f);

    // setup fish eye camera configuration
    checkFisheyeCapabilties();

    // setup error state tap controller
    mErrorStateOverlay.setOnTouchListener((v, event) -> {
      // Acts only while the overlay is visible with retry enabled. The first branch only hides the
      // overlay; the second restarts all streams at the current position and keeps the emptied
      // overlay up until playback clears it. Returning false leaves the touch unconsumed.
      if (mErrorStateOverlay.getVisibility() == View.VISIBLE && isRetryEnable) {
        if (mErrorStateTitle.getText() == getString(R.string.turn_message_user_inactivity)) {
          hideErrorStateView(false);
        } else {
          mPresenter.resetAllStreams(mGidCamera, mPlayerTimeInMs, mObtetraService);
          hideErrorStateView(true);
        }
      }
      return false;
    });

    updateTimestamp(mPlayerTimeInMs);

    // All touches on the container go to the GL view for pan, zoom and taps, and are consumed.
    mVideoViewContainer.setOnTouchListener((v, event) -> {
      mAMPGlSurfaceView.handleTouch(event, true);
      return true;
    });

    mSnapshotCache.evictAll();

    // setup initial video player mode as no full screen mode
    mPresenter.setIsFullScreen(false);
    isFullScreen = false;

    mExpandToggle.setOnClickListener(e -> {
      if (isFullScreen) {
        enableFullScreenMode(false);
      } else {
        disableFullScreenMode(false);
      }
    });

    configureExpandToggleLayout();

    // set debug overlay visiablity
    int debugVisibility = MainController.Companion.getInstance().isDebugOverlayEnable() ? View.VISIBLE : View.INVISIBLE;
    mDebugOverlay.setVisibility(debugVisibility);

    // Each tap flips the audio state, then configAudioStream applies it.
    mAudioStatusViewIdling.setOnClickListener(v -> {
      if (ON == mAudioState) {
        mAudioState = OFF;
      } else if (OFF == mAudioState) {
        mAudioState = ON;
      }

      configAudioStream();
    });

    // Fisheye cameras are drawn with the ceiling perspective; all other cameras use the default
    // shape.
    Camera camera = MainController.Companion.getInstance().getCamera(mGidCamera);
    if (camera != null && camera.isFishEye()) {
      mAMPGlSurfaceView.updateVideoShape(AMPCameraPerspective.FISHEYE_CEILING, false);
    } else {
      mAMPGlSurfaceView.updateVideoShape(AMPCameraPerspective.DEFAULT, false);
    }
  }

  private void checkFisheyeCapabilties() {
    Camera camera = MainController.Companion.getInstance().getCamera(mGidCamera);
    // The perspective is shown in the debug overlay only for cameras with client dewarping
    // enabled.
    if (camera != null && camera.isClientDewarpEnabled()) {
      mDebugOverlay.updateCameraPerspectiveInfo(camera.getCameraPerspective());
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful calendar result (request 1) with data counts; a zero date is ignored, and
    // the position changes only when SHOULD_REQUEST_DATE is true. The new position is used the
    // next time the stream is initialized.
    if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
      long playerTimeInMilli = data.getLongExtra("SELECTED_DATE", 0);
      if (playerTimeInMilli == 0) { return; }
      if (data.getBooleanExtra("SHOULD_REQUEST_DATE", false)) {
        mPlayerTimeInMs = (new DateTime(playerTimeInMilli)).getMillis();
      }
    }
  }

  private AMPGlSurfaceView.AMPGlSurfaceViewInteractionListener configurePanZoomVideoViewListener() {
    return new AMPGlSurfaceView.AMPGlSurfaceViewInteractionListener() {
      @Override
      public void onSingleTap() {
        // Taps do nothing while the error overlay shows. With audio on, the icon switches before
        // the toggle: playing becomes the idle active-speaker icon, paused becomes the animated
        // indicator.
        if (mErrorStateOverlay.getVisibility() != View.VISIBLE) {
          boolean isPlaying = mPresenter.getPlayerStatus() == AMPPlayerStatus.PLAYING;
          if (mAudioState == ON) { configAudioPlaying(!isPlaying); }
          mPresenter.toggleAllStreamsPlayPause();
        }
      }

      @Override
      public void onMatrixUpdating(Matrix matrix) {
        // During a gesture the boxes follow the surface's matrix live.
        mPresenter.setHasUpdatePlayerFrame();
        mStreamMetaView.setMatrix(matrix);
        mStreamMetaView.invalidate();
      }

      @Override
      public void onMatrixUpdated(float scaleOffset, RectF rect, PointF offset) {
        // After the gesture the presenter gets the final geometry together with the current
        // position and audio flag.
        mPresenter.handleStreamMatrixChanged(scaleOffset, rect, offset, mPlayerTimeInMs, mAudioState == ON);
      }
    };
  }

  @Override
  public void onGetTimelineSuccess(Timeline timeline, long timestamp) {
    mPresenter.handleGetTimelineSuccess(timeline, timestamp);
  }

  @Override
  public void onGetTimelineFail(ErrorBundle error) {

  }

  private void toggle_On_VideoAnalytic(ImageButton toggle) {
    // Selection state tracks analytics on or off; switching off also wipes any drawn boxes.
    toggle.setSelected(true);
    mPresenter.switch_On_videoAnalytic();
  }
  private void toggle_Off_VideoAnalytic(ImageButton toggle) {
    toggle.setSelected(false);
    mPresenter.switch_Off_videoAnalytic();
    mStreamMetaView.clearSurface();
  }

  private void metaDataLoadingStart() {
    // Metadata loading waits until the presenter has a non-zero manifest start or completion time.
    if (0 != mPresenter.getCurrManifestStartTime()
        || 0 != mPresenter.getCurrManifestCompletiontime()) {
      mPresenter.startLoadingMetaData(mPlayerTimeInMs);
    }
  }

  /////////////////////////////////////////////////
  ///////////////// IMAGE CACHE OPS ///////////////
  /////////////////////////////////////////////////

  private void getSnapshotWithTimestamp(final long timestamp, final boolean isDoubleTaping, PointF container) {
    // A cache hit is drawn immediately and stops a pending fetch from drawing. A miss sends a
    // request only when none is in flight; otherwise the request is dropped. Fetched images are
    // scaled to the container on the callback thread, then cached and drawn on the UI thread.
    String key = new DateTime(timestamp, DateTimeZone.UTC).toString(); // unique key
    Bitmap bitmap = getBitmapFromMemCache(key);
    // if current requested snapshot is not in cache
    if (null == bitmap) {
      if (shouldRequestNextSnapshot) {
        shouldDisplayImage = true;
        shouldRequestNextSnapshot = false;
        Log.i("meida", "request:" + container.x);
        MainController.Companion.getInstance().getRecordedSnapshot(
            mGidCamera,
            (int) container.x,
            (int) container.y,
            false,
            false,
            key, // timestamp
            imageBundle -> {

              // scale image bundle
              SizeF scaledSize = Util
                                     .getScaledSizeWithContainer(new SizeF(container.x, container.y),
                                                                 new SizeF(imageBundle.getWidth(),
                                                                           imageBundle.getHeight()));
              // Scaled with filtering to the size Util computes from container and image size.
              Bitmap bm = Bitmap.createScaledBitmap(imageBundle,
                                                    (int) scaledSize.getWidth(),
                                                    (int) scaledSize.getHeight(),
                                                    true);

              if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                  Log.i("meida", "success: size" + imageBundle.getWidth() + ", " + imageBundle.getHeight());
                  mAMPGlSurfaceView.setContentDescription(key);
                  addBitmapToMemoryCache(key, bm);

                  // A double-tap request always draws; otherwise the image is drawn only if no
                  // cache hit arrived since the request.
                  if(isDoubleTaping) {
                    new FrameLayout.LayoutParams((int) scaledSize.getWidth(), (int) scaledSize.getHeight(), Gravity.CENTER);
                    mAMPGlSurfaceView.setImageBitmap(bm, false);
                  } else if(shouldDisplayImage) {
                    mAMPGlSurfaceView.setImageBitmap(bm, false);
                  }

                  shouldRequestNextSnapshot = true;
                });
              } else {
                // The gate reopens even with no activity, so later requests are not blocked
                // forever.
                shouldRequestNextSnapshot = true;
              }
            }, error -> {
              Log.i("meida", "fail0");
              // Failure only reopens the gate; no image or error is shown.
              shouldRequestNextSnapshot = true;
            });
      }
    } else {
      Log.i("meida", "fail0");
      // set image background bitmap
      shouldDisplayImage = false;
      mAMPGlSurfaceView.setImageBitmap(bitmap, false);
    }

  }



  private LruCache<String, Bitmap> configureImageCache() {
    // The limit is a tenth of the VM's maximum heap in kilobytes: a heap of 268,435,456 bytes
    // gives 262,144 KB and a 26,214 KB cache. A 1920×1080 ARGB_8888 bitmap counts 8,100 KB, so
    // about three fit.
    final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
    // Use 1/10th of the available memory for this memory cache.
    final int cacheSize = memClass / 10;

    return new LruCache<String, Bitmap>(cacheSize) {
      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        // The cache size will be measured in kilobytes rather than
        // number of items.
        return bitmap.getByteCount() / 1024;
      }
    };
  }

  private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
    // The first bitmap stored for a key is kept; later ones for the same key are discarded.
    if (getBitmapFromMemCache(key) == null) {
      mSnapshotCache.put(key, bitmap);
    }
  }

  private Bitmap getBitmapFromMemCache(String key) {
    return mSnapshotCache.get(key);
  }

  /////////////////////////////////////////////////
  /////////////////// ERROR OPS ///////////////////
  /////////////////////////////////////////////////

  private void handleStreamError(AMPStream stream, AMPPlayerErrorBundle error) {
    // stream is a video stream
    if (stream instanceof AMPVideoStream) {
      // Video stream failures stop playback, then check network and site status. A missing
      // exception goes to the catch-all, HTTP response errors go to the status-code mapping, and
      // codes -2 and -9 get codec and video-size messages. Other stream types skip the stop and
      // map their error code directly.
      stopVideo();
      if (Util.isNetworkAvailable()) {
        if (mSite != null && (Site.SiteStatus.AUTHENTICATED == mSite.getStatus() ||
            Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == mSite.getStatus())) {
          if (error.getException() == null) {
            // The exception is null here, so the catch-all shows its message without logging.
            handleStreamErrorCatchAll(error.getException());
          } else {
            Exception exception = error.getException();
            if (exception instanceof HttpDataSource.InvalidResponseCodeException) {
              handleStreamErrorInvalidResponseCodeException(exception);
            } else {
              switch (error.getErrorCode()) {
                case -2:
                  showErrorStateView(
                      getString(R.string.fragment_camera_live_error_text_invalid_codec),
                      false);
                  break;
                case -9:
                  showErrorStateView(
                      getString(R.string.fragment_camera_live_error_text_unsupported_video_size),
                      false);
                  break;
                default:
                  handleStreamErrorCatchAll(exception);
                  break;
              }
            }
          }
        } else {
          showErrorStateView(getString(R.string.fragment_camera_live_error_text_site), false);
          mRecordedTimeline.showErrorState(
                  mCurrentEventTime.getMillis(),
                  mPlayerTimeInMs,
                  mPlayerEndTimeInMs,
                  mPresenter.getTimelinePointedTime(),
                  mPresenter.getTimelineDuration(),
                  mFromLive);
        }
      } else {
        showErrorStateView(getString(R.string.fragment_camera_live_error_text_network), false);
        mRecordedTimeline.showErrorState(
                mCurrentEventTime.getMillis(),
                mPlayerTimeInMs,
                mPlayerEndTimeInMs,
                mPresenter.getTimelinePointedTime(),
                mPresenter.getTimelineDuration(),
                mFromLive);
        mLogger.warn("Could not play video, network not available");
      }
    } else {
      switch ((int)error.getErrorCode()) {
        case -10:
          showErrorStateView("", false);
          break;
        case -2:
          showErrorStateView(
              getString(R.string.fragment_camera_live_error_text_invalid_codec),
              false);
          hideLoading();
          break;
        case -9:
          showErrorStateView(
              getString(R.string.fragment_camera_live_error_text_unsupported_video_size),
              false);
          break;
        default:
          // Uses the framework's Fragment.isVisible(), not the isVisibleToUser field, to decide
          // whether the not-available message shows.
          if (isVisible()) {
            showErrorStateView(
                getString(R.string.fragment_camera_live_error_text_stream_not_available),
                false);
          }
          hideLoading();
          break;
      }
    }
  }

  private void handleManifestError(AMPPlayerErrorBundle error) {
    // With network and an authenticated site, only HTTP errors of 500 or above show the
    // not-available text; 4xx, other codes and non-HTTP failures give a blank overlay (404 blank,
    // 503 text). This path leaves video running, while the site and network failures stop it.
    if (Util.isNetworkAvailable()) {
      if (mSite != null && (Site.SiteStatus.AUTHENTICATED == mSite.getStatus() ||
              Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == mSite.getStatus())) {

        if (error.getException() == null ||
                !(error.getException() instanceof HttpDataSource.InvalidResponseCodeException)) {
          showErrorStateView("", false);
        } else {
          int responseCode = ((HttpDataSource.InvalidResponseCodeException) error.getException()).responseCode;
          if (responseCode >= 400 && responseCode <= 499) {
            showErrorStateView("", false);
          } else if (responseCode >= 500) {
            showErrorStateView(
                    getString(R.string.fragment_camera_live_error_text_stream_not_available),
                    false);
          } else {
            showErrorStateView("", false);
          }
        }
      } else {
        stopVideo();
        showErrorStateView(getString(R.string.fragment_camera_live_error_text_site), false);
        mRecordedTimeline.showErrorState(
                mCurrentEventTime.getMillis(),
                mPlayerTimeInMs,
                mPlayerEndTimeInMs,
                mPresenter.getTimelinePointedTime(),
                mPresenter.getTimelineDuration(),
                mFromLive);
      }
    } else {
      stopVideo();
      showErrorStateView(getString(R.string.fragment_camera_live_error_text_network), false);
      mLogger.warn("Could not play video, network not available");
      mRecordedTimeline.showErrorState(
              mCurrentEventTime.getMillis(),
              mPlayerTimeInMs,
              mPlayerEndTimeInMs,
              mPresenter.getTimelinePointedTime(),
              mPresenter.getTimelineDuration(),
              mFromLive);
    }
  }

  /////////////////////////////////////////////////
  ////////////// TIMELINE AUTO UPDATE /////////////
  /////////////////////////////////////////////////

  private Runnable configureTimelineProgressionRunnable() {
    // Extends the timeline to the current time on each run. The lambda reposts itself through the
    // field, because inside a lambda this refers to the fragment.
    return () -> {
      mPlayerEndTimeInMs = DateTime.now().getMillis();

      mRecordedTimeline.updateEndTime(mPlayerEndTimeInMs);
      Runnable runnable = mTimelineProgressionRunnable;
      MainController.Companion.getInstance().postOnMainThreadWithDelay(runnable, TIMELINE_PROGRESSION_INTERVAL);
    };
  }

  private void startTimelineProgression() {
    Runnable runnable = mTimelineProgressionRunnable;
    // Pending copies are removed before posting, so repeated PLAYING statuses never start a second
    // refresh chain.
    MainController.Companion.getInstance().removeRunnableOnMainThread(runnable);
    MainController.Companion.getInstance().postOnMainThread(runnable);
  }

  private void stopTimelienProgression() {
    Runnable runnable = mTimelineProgressionRunnable;
    MainController.Companion.getInstance().removeRunnableOnMainThread(runnable);
  }

  private void handleStreamErrorInvalidResponseCodeException(Exception e) {
    // 500 shows the site text when the site is UNREACHABLE and the not-available text otherwise;
    // 415 shows the codec text; 401 and 404 show not-available; 410 and any other code show a
    // blank overlay. Every case is logged.
    switch (((HttpDataSource.InvalidResponseCodeException) e).responseCode) {
      case STREAM_ERROR_SITE_DISCONNECTED:
        if (mSite.getStatus() != Site.SiteStatus.UNREACHABLE) {
          showErrorStateView(
              getString(R.string.fragment_camera_live_error_text_stream_not_available),
              false);
        } else {
          showErrorStateView(getString(R.string.fragment_camera_live_error_text_site), false);
        }
        break;
      case STREAM_ERROR_INVALID_CODEC:
        showErrorStateView(getString(R.string.fragment_camera_live_error_text_invalid_codec), false);
        break;
      case STREAM_ERROR_INVALID_SESSION:
      case STREAM_ERROR_DEFAULT:
        showErrorStateView(
            getString(R.string.fragment_camera_live_error_text_stream_not_available),
            false);
        break;
      case STREAM_ERROR_NOT_AVAILABLE:
        showErrorStateView("", false);
        break;
      default:
        showErrorStateView("", false);
        break;
    }
    mLogger.warn("Could not play video: " + e.getLocalizedMessage());
  }

  private void handleStreamErrorCatchAll(Exception e) {
    // Always shows the not-available text; logging happens only when there is an exception.
    showErrorStateView(getString(R.string.fragment_camera_live_error_text_stream_not_available),
        false);
    if (e != null) {
      mLogger.warn("Could not play video: " + e.getLocalizedMessage());
    }
  }

  private void configureFullScreenUI() {
    // Full screen drops all paddings, hides the timeline and action bar, and resyncs the box
    // overlay with the surface's current transform so the boxes stay aligned.
    isFullScreen = true;
    mStreamMetaView.clearSurface();
    mVideoViewContainer.setPadding(0, 0, 0, 0);
    mVideoViewContainer.setClipToPadding(false);
    mVideoViewContainer.setClipChildren(false);
    mButtonContainer.setPadding(0, 0, 0, 0);

    mErrorStateOverlay.setPadding(0, 0, 0, 0);
    mRecordedTimeline.setVisibility(View.GONE);
    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
    mStreamMetaView.setMatrix(mAMPGlSurfaceView.getTransformationMatrix());
    mStreamMetaView.invalidate();

    configureExpandToggleLayout();
  }

  private void configureUtilityScreenUI() {
    isFullScreen = false;
    mStreamMetaView.clearSurface();
    // Padding matches the theme's action bar height in pixels, e.g. 56dp at density 3 gives 168
    // px; it stays 0 if the attribute does not resolve.
    int actionBarHeight = 0;
    TypedValue tv = new TypedValue();
    if (getActivity().getTheme().
        resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
      actionBarHeight = TypedValue.complexToDimensionPixelSize(
          tv.data, getActivity().getResources().getDisplayMetrics());
    }

    mButtonContainer.setPadding(0, actionBarHeight, 0, 0);
    mVideoViewContainer.setPadding(0, actionBarHeight, 0, 0);
    mVideoViewContainer.setClipToPadding(false);
    mVideoViewContainer.setClipChildren(false);

    mErrorStateOverlay.setPadding(0, actionBarHeight, 0, 0);
    mRecordedTimeline.setVisibility(View.VISIBLE);
    ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    mStreamMetaView.setMatrix(mAMPGlSurfaceView.getTransformationMatrix());
    mStreamMetaView.invalidate();

    configureExpandToggleLayout();
  }

  @Override
  public void onAutoProgressionEnteringRecordedDataAtTime(long timeInMilli) {
    // auto progression will be paused under this circumstance
    shouldStopAutoProgression();

    // update global playerTimeInMilli
    mPlayerTimeInMs = timeInMilli;

    // initialize stream
    mPresenter.resetAllStreams(mGidCamera, timeInMilli, mObtetraService);
  }

  /**
   * Static and holding only a weak reference, so queued messages don't keep the activity alive.
   * Messages are ignored once the activity has been collected, which ends the loop.
   */
  private static class ACCHandler
      extends Handler {
    final WeakReference<CameraStreamActivity> mActivity;

    ACCHandler(CameraStreamActivity activity) {
      mActivity = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message inputMessage) {
      CameraStreamActivity activity = mActivity.get();

      if (activity != null) {
        switch (inputMessage.what) {
          case UPDATE_AUTOPROGRESSION_LOOP:
            // The next tick is scheduled before the activity is notified, so the loop keeps its
            // 250 ms rhythm until the message is removed.
            sendMessageDelayed(obtainMessage(UPDATE_AUTOPROGRESSION_LOOP),
                HANDLER_INTERVAL_AUTOPROGRESSION_MS);
            CameraStreamActivity.shouldUpdateAutoProgression(activity, "RECORDED_STREAM_FRAGMENT");
            break;
        }
      }
    }
  }

  private void configAudioIdling() {
    // Idle state: muted speaker at full opacity, with both indicators hidden.
    mAudioStatusViewIdling.setSelected(false);
    mAudioStatusViewIdling.setImageResource(R.drawable.ic_audio_speaker_mute);
    mAudioStatusViewIdling.setAlpha(1f);
    mAudioStatusViewLoading.setVisibility(View.INVISIBLE);
    mAudioStatusViewPlaying.setVisibility(View.INVISIBLE);
  }

  private void configAudioLoading() {
    // The idle button is hidden through alpha, not visibility, so it stays in the layout and keeps
    // receiving clicks.
    mAudioStatusViewIdling.setAlpha(0f);
    mAudioStatusViewLoading.setVisibility(View.VISIBLE);
    mAudioStatusViewPlaying.setVisibility(View.INVISIBLE);
  }

  private void configAudioPlaying(boolean isActive) {
    // Active shows the animated indicator; inactive means audio is on but playback is paused,
    // shown as the selected idle button with the active-speaker icon.
    if (isActive) {
      mAudioStatusViewIdling.setAlpha(0f);
      mAudioStatusViewIdling.setSelected(false);
      mAudioStatusViewLoading.setVisibility(View.INVISIBLE);
      mAudioStatusViewPlaying.setVisibility(View.VISIBLE);
    } else {
      mAudioStatusViewIdling.setImageResource(R.drawable.ic_audio_speaker_active);
      mAudioStatusViewIdling.setAlpha(1f);
      mAudioStatusViewIdling.setSelected(true);

      mAudioStatusViewLoading.setVisibility(View.INVISIBLE);
      mAudioStatusViewPlaying.setVisibility(View.INVISIBLE);
    }
  }

  private void configAudioStream() {
    // ON shows the loading indicator and starts audio, telling the presenter whether the player is
    // paused; onAudioStreamBegin or onAudioStreamError later replaces the loading view.
    if (ON == mAudioState) {
      // show audio loading view
      configAudioLoading();
      mPresenter.startStreamingAudio(mPresenter.getPlayerStatus() == AMPPlayerStatus.PAUSED);
    } else if (OFF == mAudioState) {
      // show audio idling view
      configAudioIdling();
      mPresenter.stopStreamingAudio();
    }
  }

  private void showAudioUnableToStreamDialog() {
    // The informational dialog is shown through the child fragment manager.
    DialogFactory.getDialogFragmentInform(getString(R.string.dialog_error_audio_unable_to_stream), true)
        .show(getChildFragmentManager(), "DIALOG_FRAGMENT_INFORM");
  }

  /**
   * Each handler helper checks mHandler for null, so calls made after onDetach do nothing.
   */
  private void postRunnable(Runnable runnable) {
    if(mHandler != null) {
      mHandler.post(runnable);
    }
  }

  private void postRunnableWithDelay(Runnable runnable, long duration) {
    if(mHandler != null) {
      mHandler.postDelayed(runnable, duration);
    }
  }

  private void sendMessageToHandler(int message) {
    if(mHandler != null) {
      mHandler.sendEmptyMessage(message);
    }
  }

  private void removeMessagesFromHandler(int message) {
    if(mHandler != null) {
      mHandler.removeMessages(message);
    }
  }

  private void removeCallback(Runnable runnable) {
    if(mHandler != null) {
      mHandler.removeCallbacks(runnable);
    }
  }

  private void removeAllCallbacksAndMessages() {
    if(mHandler != null) {
      // A null token removes every queued runnable and message, including the auto-progression
      // loop.
      mHandler.removeCallbacksAndMessages(null);
    }
  }
}
