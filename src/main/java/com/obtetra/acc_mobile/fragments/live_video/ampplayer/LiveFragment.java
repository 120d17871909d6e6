/*
 * Shows one camera's live video and the controls around it: the audio listen button, talk-down and
 * intercom, PTZ control, digital outputs, bounding-box overlays and timestamps. onCreate reads the
 * arguments into fields, and onStart registers on the EventBus and picks a start path from
 * mLiveStreamIntent. The presenter answers through the view callbacks below.
 * onLiveStreamStartSuccess refreshes camera, site and gateway, starts the capability check chain
 * and opens the player. onStreamProviderReady then starts streaming under an optional inactivity
 * limit. Flags such as isPTZControlEnable, isAudioTalkDownEnable, mAudioState and isMicMuted are
 * written by these callbacks and read by the UI listeners, and callbacks that touch views post
 * their work through runOnUiThread.
 */
package com.obtetra.acc_mobile.fragments.live_video.ampplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SizeF;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.activities.CameraStreamActivity;
import com.obtetra.acc_mobile.adapters.DigitalOutputListAdapter;
import com.obtetra.acc_mobile.adapters.PTZPresetListAdapter;
import com.obtetra.acc_mobile.adapters.PTZTourListAdapter;
import com.obtetra.acc_mobile.commons.FcmMessagingService;
import com.obtetra.acc_mobile.commons.LiveStreamUtilityView;
import com.obtetra.acc_mobile.commons.LiveStreamUtilityViewListener;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.PTZManualControlView;
import com.obtetra.acc_mobile.commons.audio.AudioConverter;
import com.obtetra.acc_mobile.commons.audio.AudioRecordListener;
import com.obtetra.acc_mobile.commons.audio.AudioRecordManager;
import com.obtetra.acc_mobile.commons.audio.LevelMeterState;
import com.obtetra.acc_mobile.commons.dialog.DialogFactory;
import com.obtetra.acc_mobile.commons.dialog.DialogFragmentInform;
import com.obtetra.acc_mobile.commons.stream.StreamBaseFragment;
import com.obtetra.acc_mobile.commons.stream.StreamMetaView;
import com.obtetra.acc_mobile.data.ConnectionResult;
import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.events.notification.CameraEvent;
import com.obtetra.acc_mobile.data.events.notification.ConnectivityEvent;
import com.obtetra.acc_mobile.data.events.notification.SiteStatusEvent;
import com.obtetra.acc_mobile.data.gid.GidCamera;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.data.objects.Gateway;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZContinuous;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZFieldOfView;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZImagePanelSize;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZPoint;
import com.obtetra.acc_mobile.data.objects.PTZ.PTZROI;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.exception.AMPPlayerErrorBundle;
import com.obtetra.acc_mobile.exception.ApiErrorBundle;
import com.obtetra.acc_mobile.exception.AudioErrorBundle;
import com.obtetra.acc_mobile.exception.ErrorBundle;
import com.obtetra.acc_mobile.models.request.AudioPostRequest;
import com.obtetra.acc_mobile.models.response.CameraPerspective;
import com.obtetra.acc_mobile.models.response.EntityInfo;
import com.obtetra.acc_mobile.models.response.PTZControl;
import com.obtetra.acc_mobile.networks.rest.ObtetraService;
import com.obtetra.acc_mobile.networks.webrtc.DataChannelClient;
import com.obtetra.acc_mobile.ui.DebugOverlay;
import com.obtetra.acc_mobile.ui.UserInactivityMonitor;
import com.obtetra.acc_mobile.utils.DeviceUtil;
import com.obtetra.acc_mobile.utils.LogUtils;
import com.obtetra.acc_mobile.utils.Util;
import com.obtetra.libampplayer.AMPCameraPerspective;
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream;
import com.obtetra.libampplayer.AMPPlayerView.AMPGlSurfaceView;
import com.obtetra.libampplayer.AMPPlayerView.AMPPlayerView;
import com.obtetra.libampplayer.AMPStreamProvider.StreamProvider;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.URL;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Use the provided {@link LiveFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LiveFragment extends StreamBaseFragment implements LiveFragmentMvpView {
    /**
     * Time without new metadata after which bounding boxes are wiped. onMetaDataReceived cancels
     * and reposts mClearSurfaceRunnable with this delay on each frame, so boxes stay only while
     * frames keep arriving at least once per second.
     */
    private static final int CLEAR_BOUNDING_BOX_INTERVAL_MS = 1000;
    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * constants.
     */
    private static final String LIVE_STREAM_INTENT_2 = "liveStreamIntent";
    private static final String CAMERA_ID = "cameraId";
    private static final String SITE_ID = "siteId";
    /**
     * Placeholder ids kept only when the fragment has no arguments bundle at all. If a bundle
     * exists but lacks a key, Bundle.getString returns null and that null replaces the
     * placeholder.
     */
    private static final String INVALID_CAMERA_ID = "invalid_camera_id";
    private static final String INVALID_SITE_ID = "invalid_site_id";
    /**
     * Delay before a bottom sheet closes after a row tap. The preset and tour dialogs also defer
     * the PTZ request itself by this delay, while the digital output dialog sends its trigger at
     * once and only defers the dismiss.
     */
    private static final int DISMISS_DIALOG_DELAY_MS = 150;

    private static final String NOTIFICATION_TYPE = "notificationType";
    private static final String RECORDED_VIDEO_AVAILABLE = "recordedStreamAvailable";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int RECORD_AUDIO_PERMISSION_REQUEST = 0;

    /**
     * Gateway, camera and site are fetched again from MainController in onLiveStreamStartSuccess
     * and on ConnectivityEvent. The PTZ, digital output and talk-down helpers pass whatever these
     * fields hold at call time, so they can be null until the first start succeeds.
     */
    private Gateway mGateway;
    private Camera mCamera;
    private Site mSite;

    /**
     * Set by onAudioTalkDownEnabled and by a successful codec pick in startUploadingAudio, and
     * cleared by processSpeakerNotEnabled. Together with isPTZControlEnable it decides whether the
     * utility view is shown at all.
     */
    private boolean isAudioTalkDownEnable;
    private boolean isPTZControlEnable; // enable if camera has PTZ capability
    /**
     * PTZ lock flags come from onPTZSupported. The lock and unlock success callbacks then update
     * isPTZControlLocked, and updateLiveUtilityView uses the pair to force DEFAULT mode when
     * another user holds the lock.
     */
    private boolean isPTZControlLocked;
    private boolean isPTZPattern;
    private boolean isLockPTZSupported;
    private boolean isPTZLockedBySameUser;
    private boolean isVideoAnalyticsEnable;
    /**
     * Read by the level meter listener, which suppresses meter updates while muted and reports
     * this value to the AudioRecordManager through isMicMuted(). It is also handed to the utility
     * view on every intercom state change.
     */
    private boolean isMicMuted;

    /**
     * Kept across view recreation because of setRetainInstance(true), so configureUi can restore
     * full-screen or default layout after a rotation.
     */
    private boolean isFullScreen;

    /**
     * Chooses the start path in onStart. It becomes INTERCOM_ANSWER once an intercom starts, and
     * returns to DEFAULT when a pending intercom is dropped in onStop or the intercom ends. Any
     * value other than DEFAULT makes onStreamProviderReady apply the stored audio state.
     */
    private Constant.LIVE_STREAM_INTENT mLiveStreamIntent;
    /**
     * Consumed once: after intercom setup from a push notification it is reset to INVALID, so a
     * later onStart or CameraEvent does not run the setup again.
     */
    private FcmMessagingService.FcmNotificationType mNotificationType;

    private String mSiteId;
    private String mCameraId;
    private GidCamera mGidCamera;

    /**
     * A single instance is kept so removeCallback can cancel the pending clear before
     * onMetaDataReceived reposts it.
     */
    private Runnable mClearSurfaceRunnable;

    private LiveFragmentPresenter mPresenter;
    /**
     * Created in onAttach and set to null in onDetach. The postRunnableWithDelay and removal
     * helpers do nothing while it is null.
     */
    private Handler mHandler;
    private EventBus mEventBus;

    private CameraStreamActivity.OnStreamFragmentInteractionListener mListener;

    private ArrayList<PTZControl> mPTZPresets;
    private ArrayList<PTZControl> mPTZTours;
    /**
     * MANUAL sends root-view touches to mPTZView instead of the pan and zoom handling of the GL
     * view.
     */
    private LiveStreamUtilityView.PTZControlState mPTZUtilityState;

    /**
     * Null until the RECORD_AUDIO permission is granted. startUploadingAudio asks for the
     * permission instead of recording while it is null.
     */
    private AudioRecordManager mAudioRecordManager;
    private boolean isRecordAudioPermissionGranted;

    private AudioPostRequest mCustomRequestBody;
    /**
     * Taken from the gateway in onLiveStreamStartSuccess. While it is null, the talk-down check
     * receives null and startUploadingAudio passes a null URL to the recorder.
     */
    private ObtetraService mObtetraService;

    /**
     * Starts true. onHiddenChanged and onDestroyView change it through isVisible(boolean), and
     * onLiveStreamStartSuccess opens the player only while it is true.
     */
    private boolean isVisibleToUser = true;
    /**
     * Listen-audio state. A tap on the idle button flips only between ON and OFF, so a tap while
     * LOADING changes nothing, and configAudioStream likewise ignores LOADING.
     */
    private Constant.AUDIO_STATE mAudioState;
    /**
     * Guards handleStreamPlaying so its setup runs once per playback. stopLiveStream,
     * handleStreamStopped and handleStreamError reset it, so the next PLAYING status runs the
     * setup again.
     */
    private boolean isPlaying = false;
    /**
     * Last codec name from onCodecNameReceived. updateTimestamp appends it in brackets when it is
     * not empty.
     */
    private String currentCodec;

    /**
     * Replaced each time onStreamProviderReady sees a positive idle time. handleStreamPlaying
     * starts its timer and handleStreamStopped stops it.
     */
    private UserInactivityMonitor monitor;

    /**
     * UI Elements
     */
    private ConstraintLayout mRootView;
    private ConstraintLayout mButtonContainer;
    private ImageButton mExpandToggle;
    private AppCompatImageButton mAudioStatusViewIdling;
    private AVLoadingIndicatorView mAudioStatusViewLoading;
    private AVLoadingIndicatorView mAudioStatusViewPlaying;
    private AppCompatImageButton mDigitalOutputBtn;
    private LinearLayout mTimestampContainer;
    private TextView mTimestamp;
    private TextView mErrorStateTitle;
    private TextView mErrorStateTapToRetry;
    private ProgressBar mProgressBar;
    private FrameLayout mErrorStateOverlay;

    private StreamMetaView mStreamMetaView;
    private LiveStreamUtilityView mUtilityView;
    private DebugOverlay mDebugOverlay;
    private PTZManualControlView mPTZView;
    private ArrayList<EntityInfo> mDigitalOutputEntities;

    private LogUtils mLogger;
    /**
     * Styled label placed before the time text. The showTimestampIntercom methods replace it, and
     * every updateTimestamp call reads whichever one was stored last.
     */
    private SpannableString mTimestampPrefix;
    private ForegroundColorSpan mTimestampSpan;
    private AMPGlSurfaceView mAMPGLSurfaceView;

    public LiveFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LiveFragment.
     */
    public static LiveFragment newInstance(String cameraId, String siteId, Constant.LIVE_STREAM_INTENT liveStreamIntent, FcmMessagingService.FcmNotificationType notificationType) {
        // The enums are stored as ordinals and rebuilt with fromInteger in onCreate. Both enum
        // arguments must be non-null, because .ordinal() is called on them here.
        LiveFragment fragment = new LiveFragment();
        Bundle args = new Bundle();
        args.putString(CAMERA_ID, cameraId);
        args.putString(SITE_ID, siteId);
        args.putInt(LIVE_STREAM_INTENT_2, liveStreamIntent.ordinal());
        args.putInt(NOTIFICATION_TYPE, notificationType.ordinal());

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before anything else, because the missing-arguments branch below logs through
        // it.
        mLogger = LogUtils.getLogger(getClass());

        String siteId = INVALID_SITE_ID;
        String cameraId = INVALID_CAMERA_ID;
        int liveStreamIntent;
        int notificationType;

        if (getArguments() != null) {
            cameraId = getArguments().getString(CAMERA_ID);
            siteId = getArguments().getString(SITE_ID);
            // A missing key falls back to DEFAULT and notificationType to INVALID, so onStart
            // takes the plain live-stream path.
            liveStreamIntent = getArguments().getInt(LIVE_STREAM_INTENT_2, Constant.LIVE_STREAM_INTENT.DEFAULT.ordinal());

            mLiveStreamIntent = Constant.LIVE_STREAM_INTENT.fromInteger(liveStreamIntent);
            notificationType = getArguments().getInt(NOTIFICATION_TYPE, FcmMessagingService.FcmNotificationType.INVALID.ordinal());
            mNotificationType = FcmMessagingService.FcmNotificationType.fromInteger(notificationType);
        } else {
            mLogger.warn("Invalid camera/site id: getArguments() is null");
            mLiveStreamIntent = Constant.LIVE_STREAM_INTENT.DEFAULT;
            mNotificationType = FcmMessagingService.FcmNotificationType.INVALID;
        }

        mSiteId = siteId;
        mCameraId = cameraId;

        // The camera id is built once here. With no arguments bundle it is made from the two
        // placeholder strings.
        mGidCamera = new GidCamera(new GidSite(mSiteId), mCameraId);
        mDigitalOutputEntities = new ArrayList<>();
        mPTZPresets = new ArrayList<>();
        mPTZTours = new ArrayList<>();

        // Permission is checked once, with the application context. A grant made later is handled
        // in onRequestPermissionsResult, which rebuilds mAudioRecordManager.
        isRecordAudioPermissionGranted = Util.isPermissionGranted(MainController.Companion.getInstance().getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        mAudioRecordManager = initAudioManager();

        mEventBus = EventBus.getDefault();

        // The presenter gets the camera id now, but attachView runs only in configureUi, so view
        // callbacks can arrive only after onCreateView.
        mPresenter = new LiveFragmentPresenter(mGidCamera);
        mClearSurfaceRunnable = configureClearSurfaceRunnable();

        mPTZUtilityState = LiveStreamUtilityView.PTZControlState.DEFAULT;
        isFullScreen = false;
        isAudioTalkDownEnable = false;
        isVideoAnalyticsEnable = false;
        isPTZControlEnable = false;
        isPTZControlLocked = false;
        isPTZPattern = false;
        isLockPTZSupported = false;
        isPTZLockedBySameUser = false;
        isMicMuted = false;
        mAudioState = Constant.AUDIO_STATE.OFF;

        // setRetainInstance keeps this instance and its fields across configuration changes, so
        // onCreate does not run again. Only onCreateView rebinds the views and reattaches the
        // presenter.
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The recorder is released before its reference is set to null, so any recording still
        // running is stopped by cleanup rather than left open.
        if (mAudioRecordManager != null) {
            mAudioRecordManager.cleanup();
        }

        mPresenter.detachView();
        mStreamMetaView.clearSurface();

        mAudioRecordManager = null;
        mPTZView = null;
        mUtilityView = null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_live_stream, container, false);
        // configureUi binds every view field and wires the listeners. All later view access
        // depends on it having run.
        configureUi(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Listeners on the surface, utility view, overlay and PTZ view are cleared so the views
        // being destroyed no longer call into this retained fragment.
        mAMPGLSurfaceView.clearView();

        mAMPGLSurfaceView.setMListener(null);
        mUtilityView.setListener(null);
        mErrorStateOverlay.setOnClickListener(null);
        mStreamMetaView.clearSurface();

        mPresenter.detachView();

        mPTZView.setListener(null);

        // Drops any pending bounding-box clear and any delayed dialog dismiss or PTZ action posted
        // through mHandler.
        removeAllCallbacksAndMessages();

        // Marks the fragment as not visible, so a start success arriving before a new view exists
        // will not open the player.
        isVisible(false);

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // Registering in onStart and unregistering in onStop means site, connectivity, audio and
        // camera events are handled only while the fragment is started.
        super.onStart();
        // eventbus register

        mEventBus.register(this);

        // The orientation is locked only on the intercom and push paths. The default path just
        // asks the presenter to start the live stream.
        switch (mLiveStreamIntent) {
            case INTERCOM_ANSWER:
                DeviceUtil.lockActivityOrientation(getActivity());
                // true starts the live stream together with the intercom. The answer button in
                // configureUi passes false because the stream is already running there.
                mPresenter.configIntercomStarting(new GidSite(mSiteId), mGidCamera, true); // start live stream in the same time
                showTimestampIntercomAnswer();
                break;
            case INTERCOM_PENDING:
                DeviceUtil.lockActivityOrientation(getActivity());
                mPresenter.configIntercomPending(new GidSite(mSiteId), mGidCamera);
                showTimestampIntercomPending();
                break;
            case PUSH_NOTIFICATION:
                DeviceUtil.lockActivityOrientation(getActivity());

                if (FcmMessagingService.FcmNotificationType.INTERCOM == mNotificationType) {
                    // If the site is not connected yet, mNotificationType stays INTERCOM, and the
                    // CameraEvent handler then runs the same setup when the camera reports in.
                    if (Util.isSiteConnected(new GidSite(mSiteId))) {
                        mPresenter.configIntercomFromPushNotification(new GidSite(mSiteId), mGidCamera);
                        // Resetting the type and clearing the notification right after setup keeps
                        // a later onStart from starting the intercom a second time.
                        mNotificationType = FcmMessagingService.FcmNotificationType.INVALID;
                        FcmMessagingService.clearPushNotification();

                        Site site = MainController.Companion.getInstance().getSite(mGidCamera);
                        site.addIntercomCamera(mGidCamera.getCameraGid());
                    }
                }
                // The pending banner is shown on the push path even when the site is not connected
                // and no intercom setup ran.
                showTimestampIntercomPending();
                break;
            default:
                mPresenter.configLiveStreamStarting(mGidCamera);
                break;
        }
    }

    @Override
    public void onStop() {
        // Event delivery stops first so that no handler restarts the stream while it is being torn
        // down. After that, the live and metadata streams are stopped.
        super.onStop();
        // eventbus unregister
        mEventBus.unregister(this);

        stopLiveStream();
        stopMetadataStream();

        // stopIntercom also finishes the activity, so leaving the screen during an active intercom
        // ends the whole camera view.
        if (mUtilityView.getInterComState() == LiveStreamUtilityView.IntercomControlState.STARTED) {
            stopIntercom();
        }

        // A pending intercom is dropped instead: the intent returns to DEFAULT, so the next
        // onStart runs the plain stream path and the banner goes back to normal.
        if (mUtilityView.getInterComState() == LiveStreamUtilityView.IntercomControlState.PENDING) {
            mLiveStreamIntent = Constant.LIVE_STREAM_INTENT.DEFAULT;
            boolean isWebRTC = MainController.Companion.getInstance().isConnectionWebRtcForObject(mGidCamera);
            mUtilityView.setIntercomControlState(LiveStreamUtilityView.IntercomControlState.NONE, isMicMuted, isWebRTC);
            showTimestampIntercomNone();
        }

        removeAllCallbacksAndMessages();
        mStreamMetaView.clearSurface();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Handler() with no argument binds to the looper of the calling thread, here the one
        // running onAttach. Delayed dismisses and bounding-box clears therefore run on that
        // thread.
        mHandler = new Handler();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mHandler = null;
        mListener = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hiding stops the stream, shows the placeholder timestamp and takes the GL surface out of
        // the layout.
        if (hidden) {
            stopLiveStream();
            SpannableString spannableString = new SpannableString("- - -");
            spannableString.setSpan(new ForegroundColorSpan(Util.getColor(R.color.light_text)), 0, spannableString.length(), 34);
            updateTimestamp(mTimestampPrefix, spannableString);

            mRootView.removeView(mAMPGLSurfaceView);
        } else {
            // The surface is added back at index 0, so it is drawn first and stays under the
            // overlays and buttons. The parent check prevents adding it twice.
            if (getActivity() != null && mAMPGLSurfaceView.getParent() == null) {
                mRootView.addView(mAMPGLSurfaceView, 0);
            }

            // initLiveStream(true) reuses the current surface size. It opens the player only once
            // a site with a selected gateway and mGateway are known.
            initLiveStream(true);
        }

        isVisible(!hidden);
    }

    @Override
    public void isVisible(boolean isVisible) {
        isVisibleToUser = isVisible;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_live_video, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // The recorded-video entry is shown only when the site supports switching.
        // onLiveStreamStartSuccess runs the same check again.
        boolean isRecordedVideoEnable = Util.isSwitchToRecordedSupported(mSiteId);
        setMenuItem(R.id.menu_live_action_go_to_recorded, isRecordedVideoEnable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        switch (item.getItemId()) {
            case R.id.menu_live_action_go_to_recorded:
                if (mListener != null) {
                    mListener.onLiveActionGotoRecordedButtonClick();
                }

                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SiteStatusEvent event) {
        // Events for other sites are ignored by comparing the event's server id with mSiteId.
        if (event.getGid().getServerGid().equals(mSiteId)) {
            Site.SiteStatus siteStatus = event.getSiteStatus();

            // Any status other than the two authenticated ones shows a non-retryable error. The
            // network check decides between the network message and the site message.
            if (siteStatus != Site.SiteStatus.AUTHENTICATED && siteStatus != Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION) {
                if (Util.isNetworkAvailable()) {
                    showErrorState(getString(R.string.fragment_camera_live_error_text_site), false);
                    mLogger.warn("Could not play video, lost the connection to site");
                } else {
                    showErrorState(getString(R.string.fragment_camera_live_error_text_network), false);
                    mLogger.warn("Could not play video, network not available");
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectivityEvent event) {
        // When the network returns, camera and site are fetched again. The gateway is refreshed
        // only if the site is still authenticated, and the stream is not restarted here.
        if (event.isNetworkAvailable()) {
            mCamera = MainController.Companion.getInstance().getCamera(mGidCamera);
            mSite = MainController.Companion.getInstance().getSite(new GidSite(mSiteId));

            if (mSite != null) {
                Site.SiteStatus status = mSite.getStatus();

                if (status != Site.SiteStatus.AUTHENTICATED && status != Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION) {
                    showErrorState(getString(R.string.fragment_camera_live_error_text_site), false);
                    mLogger.warn("Could not play video, lost the connection to site");
                } else {
                    mGateway = MainController.Companion.getInstance().getGateway(mSite.getGatewaySelected());
                }
            } else {
                // No site found for mSiteId shows the stream-not-available message without
                // tap-to-retry.
                showErrorState(getString(R.string.fragment_camera_live_error_text_stream_not_available), false);
                mLogger.warn("Could not play video, site not found");
            }
        } else {
            showErrorState(getString(R.string.fragment_camera_live_error_text_network), false);
            mLogger.warn("Could not play video, network not available");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AudioErrorBundle event) {
        // Any audio error posted on the bus ends the recording state in the utility view.
        mUtilityView.endRecording();
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(CameraEvent event) {
        // The handler runs on a background thread. stopLiveStream is called directly, while the
        // restart request is posted to the UI thread.
        if (getActivity() != null && event.gidCamera.equals(mGidCamera)) {
            stopLiveStream();
            getActivity().runOnUiThread(() -> mPresenter.configLiveStreamStarting(mGidCamera));

            Site site = MainController.Companion.getInstance().getSite(mGidCamera);

            // Finishes an intercom push setup that onStart deferred because the site was offline,
            // and resets the type so it runs only once.
            if (FcmMessagingService.FcmNotificationType.INTERCOM == mNotificationType) {
                mPresenter.configIntercomFromPushNotification(new GidSite(mSiteId), mGidCamera);
                mNotificationType = FcmMessagingService.FcmNotificationType.INVALID;
                FcmMessagingService.clearPushNotification();
                site.addIntercomCamera(mGidCamera.getCameraGid());
            } else if (mLiveStreamIntent == Constant.LIVE_STREAM_INTENT.INTERCOM_ANSWER) {
                // Replays an intercom that was already answered: it sets the STARTED state again,
                // restarts the stream and starts uploading audio again.
                onIntercomStartSuccess(true);
            }
        }
    }


    // Presenter Callbacks

    @Override
    public void shouldUpdateVideoProgress() {
        // Do nothing
    }

    @Override
    public void setStreamFragmentInteractionListener(CameraStreamActivity.OnStreamFragmentInteractionListener listener) {
        mListener = listener;
    }

    @Override
    public void enableFullScreenMode(boolean init) {
        // The init flag is not used in full screen. Only the default layout needs it, to decide
        // whether to reveal the utility view.
        isFullScreen = true;

        configFullScreenLayout();
    }

    @Override
    public void disableFullScreenMode(boolean init) {
        isFullScreen = false;

        configDefaultScreenLayout(init);
    }

    /**
     * These wrappers pass the current mGateway, mSite and mCamera fields, so the presenter gets
     * whatever the last refresh stored.
     */
    private void checkPTZControlsCapability() {
        mPresenter.checkPTZCapability(mGateway, mCamera);
    }

    private void checkATDCapability() {
        mPresenter.checkAudioTalkDownCapability(mCamera, mObtetraService);
    }

    private void fetchDigitalOutputEntity() {
        mPresenter.getDigitalOutputEntityInfo(mSite, mCamera);
    }

    private void triggerDigitalOutput(String uuid, String digitalOutputName) {
        mPresenter.triggerDigitalOutput(mSite, uuid, digitalOutputName);
    }

    private void ptzPresetActivate(int id) {
        mPresenter.ptzPresetActivate(mGateway, mSite, mCamera, id);
    }

    private void ptzTourStart(int id) {
        mPresenter.ptzTourStart(mGateway, mSite, mCamera, id);
    }

    private void ptzTourStop() {
        mPresenter.ptzTourStop(mGateway, mSite, mCamera);
    }

    private void ptzLock() {
        mPresenter.ptzLock(mGateway, mSite, mCamera);
    }

    private void ptzUnlock() {
        mPresenter.ptzUnlock(mGateway, mSite, mCamera);
    }

    private void ptzManualModeEngage() {
        // Entering manual mode changes the field read by the root touch listener, so the next
        // touches go to mPTZView.
        mPTZUtilityState = LiveStreamUtilityView.PTZControlState.MANUAL;
        mUtilityView.setPTZUtilityState(LiveStreamUtilityView.PTZControlState.MANUAL);
        mPTZView.setVisibility(View.VISIBLE);
    }

    private void ptzManualModeDismiss() {
        mPTZUtilityState = LiveStreamUtilityView.PTZControlState.DEFAULT;
        mUtilityView.setPTZUtilityState(LiveStreamUtilityView.PTZControlState.DEFAULT);
        mPTZView.setVisibility(View.GONE);
    }

    private void ptzZoomIn() {
        // The third argument is the zoom component, as ptzMoveContinuous shows. +0.5 zooms in and
        // ptzZoomOut uses -0.5. The trailing true marks a zoom move, so success does not notify
        // the drag feedback of mPTZView.
        PTZContinuous ptzContinuous = new PTZContinuous(0.0, 0.0, 0.5, "START");
        mPresenter.ptzMoveContinuous(mGateway, mSite, mCamera, ptzContinuous, true);
    }

    private void ptzZoomOut() {
        PTZContinuous ptzContinuous = new PTZContinuous(0.0, 0.0, -0.5, "START");
        mPresenter.ptzMoveContinuous(mGateway, mSite, mCamera, ptzContinuous, true);
    }

    private void ptzDefaultZoom() {
        // The presenter's ptzZoomoutFully request backs the default-zoom button.
        mPresenter.ptzZoomoutFully(mGateway, mSite, mCamera);
    }

    private void ptzMoveContinuous(double x, double y, double zoom) {
        // Drag moves pass isZooming=false, so onContinuousMovePTZSuccess and
        // onContinuousMovePTZFail report the result to mPTZView.
        PTZContinuous ptzContinuous = new PTZContinuous(x, y, zoom, "START");
        mPresenter.ptzMoveContinuous(mGateway, mSite, mCamera, ptzContinuous, false);
    }

    private void ptzStopContinuous(boolean isZooming) {
        // Stop uses all-zero components with the STOP action. The caller's isZooming flag is
        // passed on, so a stop after a drag still gives drag feedback.
        PTZContinuous ptzContinuous = new PTZContinuous(0.0, 0.0, 0.0, "STOP");
        mPresenter.ptzMoveContinuous(mGateway, mSite, mCamera, ptzContinuous, isZooming);
    }

    private void configFullScreenLayout() {
        // In full screen the timestamp container loses its top margin and is hidden. The buttons
        // switch to dark backgrounds.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mTimestampContainer.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        mTimestampContainer.setLayoutParams(layoutParams);

        mExpandToggle.setImageDrawable(getContext().getDrawable(R.drawable.ic_view_collapse));
        mExpandToggle.setBackground(getResources().getDrawable(R.drawable.bg_circular_dark_transparent_solid));

        mAudioStatusViewIdling.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_dark_audio_output));
        mAudioStatusViewLoading.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_dark_audio_output));
        mAudioStatusViewPlaying.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_dark_audio_output_active));

        mDigitalOutputBtn.setBackground(getResources().getDrawable(R.drawable.bg_circular_dark_transparent_solid));

        mTimestampContainer.setVisibility(View.INVISIBLE);
        mTimestampContainer.clearAnimation();

        // The utility view switches to FULL mode and keeps the current PTZ mode, so manual control
        // survives the layout change.
        mUtilityView.setViewMode(LiveStreamUtilityView.ViewMode.FULL, mPTZUtilityState);
    }

    private void configDefaultScreenLayout(boolean init) {
        int actionbarHeight = Util.getActionBarHeight(getActivity());

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mTimestampContainer.getLayoutParams();
        // The top margin equals the action bar height, so the timestamp sits just below the bar.
        layoutParams.setMargins(0, actionbarHeight, 0, 0);
        mTimestampContainer.setLayoutParams(layoutParams);

        mExpandToggle.setImageDrawable(getContext().getDrawable(R.drawable.ic_view_expand));
        mExpandToggle.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_expand));

        mAudioStatusViewIdling.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_audio_output));
        mAudioStatusViewLoading.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_audio_output));
        mAudioStatusViewPlaying.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_audio_ouput_active));

        mDigitalOutputBtn.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_expand));

        mTimestampContainer.setVisibility(View.VISIBLE);

        // The banner style follows the utility view's intercom state: STARTED shows the active
        // banner, PENDING the flashing one, anything else the normal one.
        if (mUtilityView.getInterComState().equals(LiveStreamUtilityView.IntercomControlState.STARTED)) {
            showTimestampIntercomAnswer();
        } else if (mUtilityView.getInterComState().equals(LiveStreamUtilityView.IntercomControlState.PENDING)) {
            showTimestampIntercomPending();
        } else {
            showTimestampIntercomNone();
        }

        // Skipped when init is true, which is the call from configureUi. Otherwise the utility
        // view is revealed only if PTZ or talk-down is available.
        if (!init && (isPTZControlEnable || isAudioTalkDownEnable)) {
            showLiveUtilityView();
        }

        mUtilityView.setViewMode(LiveStreamUtilityView.ViewMode.UTILITY, mPTZUtilityState);
    }

    private void configureUi(View view) {
        // bind fields
        mRootView = (ConstraintLayout) view;
        // Each field is bound with findViewById against the inflated layout. A wrong id would
        // leave a field null and fail later, not here.
        mErrorStateOverlay = (FrameLayout) view.findViewById(R.id.fragment_live_stream_error_state);
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_live_stream_progressbar);
        mTimestamp = (TextView) view.findViewById(R.id.activity_video_view_timestamp);
        mErrorStateTitle = (TextView) view.findViewById(R.id.fragment_live_stream_error_state_title);
        mErrorStateTapToRetry = (TextView) view.findViewById(R.id.fragment_live_stream_error_state_tap_to_retry);
        mTimestampContainer = (LinearLayout) view.findViewById(R.id.fragment_live_stream_timestamp_container);

        mStreamMetaView = (StreamMetaView) view.findViewById(R.id.stream_meta_view);
        mAMPGLSurfaceView = (AMPGlSurfaceView) view.findViewById(R.id.glk_view);
        mUtilityView = (LiveStreamUtilityView) view.findViewById(R.id.live_utililty);
        mPTZView = (PTZManualControlView) view.findViewById(R.id.ptz_manual_view);

        mDebugOverlay = (DebugOverlay) view.findViewById(R.id.debug_overlay);

        mButtonContainer = (ConstraintLayout) view.findViewById(R.id.button_container);
        mExpandToggle = (ImageButton) view.findViewById(R.id.btn_expand_toggle);
        mAudioStatusViewIdling = (AppCompatImageButton) view.findViewById(R.id.btn_audio_output);
        mAudioStatusViewLoading = (AVLoadingIndicatorView) view.findViewById(R.id.view_audio_status_loading);
        mAudioStatusViewPlaying = (AVLoadingIndicatorView) view.findViewById(R.id.view_audio_status_steaming);
        mDigitalOutputBtn = (AppCompatImageButton) view.findViewById(R.id.digial_ouput_btn);

        // PTZ
        mPTZUtilityState = LiveStreamUtilityView.PTZControlState.DEFAULT;

        // The utility view listener turns intercom, talk-down and PTZ button actions into
        // presenter calls and changes to the mute flag.
        mUtilityView.setListener(new LiveStreamUtilityViewListener() {
            @Override
            public void onIntercomAnswerClicked() {
                // Answering a pending intercom while the stream is already playing, so false keeps
                // the presenter from starting it again.
                mPresenter.configIntercomStarting(new GidSite(mSiteId), mGidCamera, false);
            }

            @Override
            public void onIntercomEndClicked() {
                stopIntercom();
            }

            @Override
            public void onIntercomTimerEnded() {
                // When the intercom timer runs out, the mic is muted and uploading stops. A later
                // mic tap starts recording again with a fresh timer.
                isMicMuted = true;
                mUtilityView.muteIntercom();

                stopUploadingAudio();
            }

            @Override
            public void onIntercomMicClicked() {
                // While recording, a tap only flips isMicMuted; recording goes on and the level
                // meter is suppressed. With no recording running, the tap starts an unmuted upload
                // and the timer.
                if (mAudioRecordManager != null && mAudioRecordManager.isRecording()) { // if audio is being recorded
                    if (isMicMuted) { // if mic is muted
                        isMicMuted = false; // unmute it
                        mUtilityView.unmuteIntercom();
                    } else { // if mic is not muted
                        isMicMuted = true; // mute it
                        mUtilityView.muteIntercom();
                    }
                } else { // if audio is not recorder, start record with mic not muted
                    isMicMuted = false;
                    startUploadingAudio();

                    mUtilityView.unmuteIntercom();
                    mUtilityView.startTimer();
                }
            }

            @Override
            public void onHoldingMicrophoneButtonBegan() {
                // Holding the mic button talks: the press starts uploading unmuted and the release
                // mutes and stops.
                isMicMuted = false;
                startUploadingAudio();
            }

            @Override
            public void onHoldingMicrophoneButtonEnded() {
                isMicMuted = true;
                stopUploadingAudio();
            }

            @Override
            public void onPTZPresetButtonClicked(boolean isLocked) {
                // The dialogs show the lists stored by onPTZSupported. Before that callback they
                // are the empty lists made in onCreate.
                showPTZPresetDialog(mPTZPresets);
            }

            @Override
            public void onPTZTourButtonClicked(boolean isLocked) {
                showPTZTourDialog(mPTZTours, isPTZPattern);
            }

            @Override
            public void onPTZLockButtonClicked(boolean isLocked) {
                // isLocked is the current lock state, so the opposite request is sent. The spinner
                // stays until one of the lock or unlock callbacks hides it.
                if (isLocked) {
                    ptzUnlock();
                }
                else {
                    ptzLock();
                }

                showLoading();
            }

            @Override
            public void onPTZManualButtonClicked(boolean isManualModeEngaged) {
                // The flag reports whether manual mode is on now, so the click toggles it.
                if (isManualModeEngaged) {
                    ptzManualModeDismiss();
                } else {
                    ptzManualModeEngage();
                }
            }

            @Override
            public void onHoldingZoomInButtonBegan() {
                ptzZoomIn();
            }

            @Override
            public void onHoldingZoomInButtonEnded() {
                // Both zoom buttons send the same zero STOP on release.
                ptzStopContinuous(true);
            }

            @Override
            public void onHoldingZoomOutButtonBegan() {
                ptzZoomOut();
            }

            @Override
            public void onHoldingZoomOutButtonEnded() {
                ptzStopContinuous(true);
            }

            @Override
            public void onDefaultZoomButtonClicked() {
                ptzDefaultZoom();
            }

            @Override
            public void onError(ErrorBundle e) {
                mLogger.warn(e.getErrorMessage());
            }
        });

        // Attached only after all views are bound, because presenter callbacks touch these views.
        mPresenter.attachView(this);

        // Default behaviour: when user taps on the error view, relaunch the stream
        mErrorStateOverlay.setOnClickListener(configureErrorStateOnClickListener());

        // scenario: fullscreen to rotate to landscape and rotate back
        if (isFullScreen) {
            // Restores full-screen state kept by the retained instance, passing init=true so the
            // default layout does not reveal the utility view yet.
            enableFullScreenMode(true);
        } else {
            disableFullScreenMode(true);
        }

        mAMPGLSurfaceView.setAllowPanAndZoom(true);
        mAMPGLSurfaceView.setMListener(configurePanZoomVideoViewListener());

        // The root view consumes every touch. In manual PTZ mode touches go to mPTZView with the
        // video content rect and offset so screen points can be mapped to the video. Otherwise the
        // GL view pans and zooms.
        mRootView.setOnTouchListener((v, event) -> {
            if (mPTZUtilityState == LiveStreamUtilityView.PTZControlState.MANUAL) {

                mPTZView.handleTouch(event, mAMPGLSurfaceView.getContentRect(), mAMPGLSurfaceView.getContentOffset());
            } else {
                mAMPGLSurfaceView.handleTouch(event, true);
            }
            return true;
        });

        // Manual PTZ Control
        mPTZView.setListener(new PTZManualControlView.Listener() {
            // Tap-to-focus sends the video's pixel size as the panel size, no region and the
            // tapped point. It acts only in manual mode.
            @Override
            public void onTapToFocus(PointF point) {
                if (LiveStreamUtilityView.PTZControlState.MANUAL == mPTZUtilityState) {

                    PTZFieldOfView ptzFieldOfView = new PTZFieldOfView(
                            new PTZImagePanelSize(mAMPGLSurfaceView.getVideoWidth(), mAMPGLSurfaceView.getVideoHeight()),
                            null,
                            new PTZPoint(point.x, point.y));

                    mPresenter.ptzMoveToFieldOfView(mGateway, mSite, mCamera, ptzFieldOfView);
                }
            }

            @Override
            public void onROIFocus(RectF rectF) {
                // The region uses the rect's left and top with absolute width and height. For
                // example left 100, top 50, right 300, bottom 150 gives a region at (100, 50) of
                // size 200 by 100.
                if (LiveStreamUtilityView.PTZControlState.MANUAL == mPTZUtilityState) {
                    PTZFieldOfView ptzFieldOfView = new PTZFieldOfView(
                            new PTZImagePanelSize(mAMPGLSurfaceView.getVideoWidth(), mAMPGLSurfaceView.getVideoHeight()),
                            new PTZROI(rectF.left, rectF.top, Math.abs(rectF.right - rectF.left), Math.abs(rectF.bottom - rectF.top)),
                            null);

                    mPresenter.ptzMoveToFieldOfView(mGateway, mSite, mCamera, ptzFieldOfView);
                }

            }

            @Override
            public void onDragToFocusBegin(PointF start, PointF end) {
                // The drag distance is divided by the video size. A drag from x 100 to x 420 on
                // 1280-pixel-wide video with no vertical change gives 320 / 1280 = 0.25 for x and
                // 0 for y.
                double xAmount = (end.x - start.x) / mAMPGLSurfaceView.getVideoWidth();
                double yAmount = (end.y - start.y) / mAMPGLSurfaceView.getVideoHeight();

                ptzMoveContinuous(xAmount, yAmount, 0.0);
            }

            @Override
            public void onDragToFocusEnd() {
                // Ends the drag with a non-zoom stop, so mPTZView gets drag feedback.
                ptzStopContinuous(false);
            }
        });

        // Button states
        mExpandToggle.setOnClickListener((View v) -> {
            // The toggle only notifies the activity listener; the layout changes when
            // enableFullScreenMode or disableFullScreenMode is called back.
            if (mListener != null) {
                mListener.onVideoViewClick();
            }

        });

        // A tap flips between ON and OFF. configAudioStream then shows the loading or idle view
        // and starts or stops listen audio.
        mAudioStatusViewIdling.setOnClickListener((View v) -> {
            if (Constant.AUDIO_STATE.ON == mAudioState) {
                mAudioState = Constant.AUDIO_STATE.OFF;
            } else if (Constant.AUDIO_STATE.OFF == mAudioState) {
                mAudioState = Constant.AUDIO_STATE.ON;
            }

            configAudioStream();
        });

        mDigitalOutputBtn.setOnClickListener((View v) -> showDigitalOutputDialog());

        mPTZUtilityState = LiveStreamUtilityView.PTZControlState.DEFAULT;

        // show debug overlay only when enabled
        boolean shouldShowDebugOverlay = MainController.Companion.getInstance().isDebugOverlayEnable();
        // INVISIBLE rather than GONE, so the overlay keeps its layout space. Several callbacks
        // check this visibility before writing debug data.
        mDebugOverlay.setVisibility(shouldShowDebugOverlay ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Links GL surface gestures to control visibility, the bounding-box overlay and the
     * presenter's view of the current zoom.
     */
    private AMPGlSurfaceView.AMPGlSurfaceViewInteractionListener configurePanZoomVideoViewListener() {
        return new AMPGlSurfaceView.AMPGlSurfaceViewInteractionListener() {
            @Override
            public void onSingleTap() {
                // Single taps toggle the controls only in full screen with PTZ in DEFAULT mode.
                // The expand toggle's visibility is the flag that tells showing from hiding.
                if (isFullScreen && LiveStreamUtilityView.PTZControlState.DEFAULT == mPTZUtilityState) {
                    if (View.INVISIBLE == mExpandToggle.getVisibility()) {
                        if (isAudioTalkDownEnable || isPTZControlEnable) {
                            showLiveUtilityView();
                        }

                        mExpandToggle.setVisibility(View.VISIBLE);
                        mDigitalOutputBtn.setVisibility(View.VISIBLE);

                        // GONE is set in onStreamProviderReady when there is no usable audio
                        // stream, so a tap never reveals the audio button in that case.
                        if (mAudioStatusViewIdling.getVisibility() != View.GONE) {
                            mAudioStatusViewIdling.setVisibility(View.VISIBLE);
                            switch (mAudioState) {
                                case ON:
                                    configAudioPlaying();
                                    break;
                                case LOADING:
                                    configAudioLoading();
                                    break;

                                case OFF:
                                default:
                                    configAudioIdling();
                                    break;
                            }
                        }
                    } else {
                        hideLiveUtilityView();

                        mExpandToggle.setVisibility(View.INVISIBLE);
                        mDigitalOutputBtn.setVisibility(View.INVISIBLE);

                        if (mAudioStatusViewIdling.getVisibility() == View.VISIBLE) {
                            // Alpha is also set to 0 on hide, and configAudioIdling sets it back
                            // to 1 on the next reveal.
                            mAudioStatusViewIdling.setVisibility(View.INVISIBLE);
                            mAudioStatusViewIdling.setAlpha(0);
                            mAudioStatusViewLoading.setVisibility(View.INVISIBLE);
                            mAudioStatusViewPlaying.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onMatrixUpdating(Matrix matrix) {
                // During a gesture the overlay gets the same matrix as the video, so bounding
                // boxes move with the zoomed image.
                mStreamMetaView.setMatrix(matrix);
                mStreamMetaView.invalidate();

                mDebugOverlay.updateFisheyeDomePositionInfo(mAMPGLSurfaceView.getFisheyeAngle().component1(),
                        mAMPGLSurfaceView.getFisheyeAngle().component2(),
                        mAMPGLSurfaceView.getFisheyeAngle().component3(),
                        mAMPGLSurfaceView.getFisheyeZoom());
            }

            @Override
            public void onMatrixUpdated(float scaleFromFit, RectF contentRect, PointF contentOffset) {
                // The final scale, content rect and offset go to the presenter together with
                // whether listen audio is on.
                mPresenter.handleStreamMatrixChanged(scaleFromFit, contentRect, contentOffset, mAudioState == Constant.AUDIO_STATE.ON);
            }
        };
    }

    private View.OnClickListener configureErrorStateOnClickListener() {
        // Retry starts the player again at the current surface size. hideErrorState(true) keeps
        // the overlay but clears its text, so the overlay stays until handleStreamPlaying hides
        // it.
        return v -> {
            // When error state is clicked, relaunch the stream
            initLiveStream(true);
            hideErrorState(true);
        };
    }

    private void updateTimestamp(SpannableString timestampPrefix, SpannableString timestamp) {
        // Builds the label as prefix, a space, the time text and an optional bracketed codec. For
        // prefix P, time T and codec C the result reads "P T [C]".
        SpannableStringBuilder builer = new SpannableStringBuilder();
        builer.append(timestampPrefix, timestampPrefix.getSpans(0, timestampPrefix.length(), CharacterStyle.class), timestampPrefix.length());
        CharacterStyle[] characterStyles = timestamp.getSpans(0, timestamp.length(), CharacterStyle.class);
        builer.append(" ");
        builer.append(timestamp, characterStyles, 33);

        // The codec part is left out while currentCodec is null or empty.
        if (!TextUtils.isEmpty(currentCodec)) {
            builer.append(" [" + currentCodec + "]", characterStyles, 33);
        }

        mTimestamp.setText(builer);
    }

    private Runnable configureClearSurfaceRunnable() {
        // Runs on mHandler once metadata stops for CLEAR_BOUNDING_BOX_INTERVAL_MS and removes
        // every drawn box.
        return () -> {
            mLogger.info("Clearing bounding boxes due to lack of movement");
            mStreamMetaView.clearSurface();
        };
    }

    /**
     * Hides the spinner first. The tap-to-retry hint is shown only when retry is allowed, and
     * otherwise the timestamp switches to the placeholder.
     */
    private void showErrorState(String errorText, boolean isTapToRetryEnable) {
        hideLoading();
        mErrorStateTitle.setText(errorText);

        if (isTapToRetryEnable) {
            mErrorStateTapToRetry.setText(Util.getString(R.string.fragment_camera_live_error_text_tap_to_retry));
        } else {
            mErrorStateTapToRetry.setText("");

            SpannableString spannableString = new SpannableString("- - -");
            spannableString.setSpan(new ForegroundColorSpan(Util.getColor(R.color.light_text)), 0, spannableString.length(), 34);
            updateTimestamp(mTimestampPrefix, spannableString);
        }

        // A disabled view does not fire its click listener, so the overlay ignores taps when retry
        // is not offered.
        mErrorStateOverlay.setEnabled(isTapToRetryEnable);
        mErrorStateOverlay.setVisibility(View.VISIBLE);
    }

    private void hideErrorState(boolean isRetrying) {
        // if retry, keep the overlay and only clear the text
        // if cancel, hide the overlay as well

        if (isRetrying) {
            // Retrying keeps the overlay as a cover over the old frame and only clears its text.
            mErrorStateTitle.setText("");
            mErrorStateTapToRetry.setText("");
        } else {
            mErrorStateTitle.setText("");
            mErrorStateTapToRetry.setText("");

            mErrorStateOverlay.setVisibility(View.INVISIBLE);
        }
    }

    private void dismissSnapshotView() {
        // Removes the snapshot bitmap from the GL view. onStreamTimeUpdate calls it once live
        // frames carry time stamps.
        mAMPGLSurfaceView.removeBitmap();
    }

    private void updateLiveUtilityView() {
        // Capability callbacks can arrive after the view is gone, and then there is nothing to
        // update.
        if (getActivity() == null || mUtilityView == null) {
            return;
        }

        if (isAudioTalkDownEnable || isPTZControlEnable) {
            getActivity().runOnUiThread(() -> {
                // A lock held by another user forces DEFAULT mode, so manual controls cannot
                // remain active.
                if (isPTZControlLocked && !isPTZLockedBySameUser) {
                    mPTZUtilityState = LiveStreamUtilityView.PTZControlState.DEFAULT;
                }

                // Nothing changes when neither talk-down nor PTZ is available, so the utility view
                // keeps its earlier visibility.
                mUtilityView.setControlState(isAudioTalkDownEnable, isPTZControlEnable, isPTZControlLocked,
                        isLockPTZSupported, mPTZUtilityState, isPTZLockedBySameUser);
                mUtilityView.setVisibility(View.VISIBLE);
            });
        }
    }

    public void showLiveUtilityView() {
        mUtilityView.setVisibility(View.VISIBLE);
    }

    public void hideLiveUtilityView() {
        mUtilityView.setVisibility(View.INVISIBLE);
    }

    public void showLoading() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    private void showSnapshotView() {
    }

    private void getSnapshot(int width, int height) {
        // ask MainController for a snapshot of the video

        // The snapshot is scaled to the size of the screen, not necessarily the size of the video.

        // calculate for screen width and height- will fit inside video view
        MainController.Companion.getInstance().getLiveSnapshot(mGidCamera, width, height, false, false, bitmap -> {
            // The snapshot callback may arrive after the fragment lost its activity. In that case
            // neither the bitmap nor the player is set up.
            Activity activity = getActivity();
            if (activity != null) {
                WindowManager wm = (WindowManager) activity.getWindowManager();
                Display display = wm.getDefaultDisplay();
                Point displaySize = new Point();
                display.getSize(displaySize);

                // scaledSize will resize snapshot to fit in screen width and height
                SizeF scaledSize = Util.getScaledSizeWithContainer(new SizeF(displaySize.x, displaySize.y), new SizeF(bitmap.getWidth(), bitmap.getHeight()));
                activity.runOnUiThread(() -> {
                    // The snapshot is shown at once as a placeholder frame, and the player is
                    // opened at the snapshot size scaled to the display. The cast drops fractional
                    // pixels.
                    mAMPGLSurfaceView.setImageBitmap(bitmap, true);
                    Point playerSize = new Point((int) scaledSize.getWidth(), (int) scaledSize.getHeight());
                    initPlayer(playerSize, mAMPGLSurfaceView);
                });
            }
        }, errorBundle -> {
            Activity activity = getActivity();
            if (activity != null) {

                // Without a snapshot the player still opens, at the requested size.
                activity.runOnUiThread(() -> {
                    // continue with initPlayer() without a snapshot
                    initPlayer(new Point(width, height), mAMPGLSurfaceView);

                    mLogger.warn("Could not get snapshot: " + errorBundle.getErrorMessage());
                });
            }
        });
    }

    private void initPlayer(Point playerSize, AMPPlayerView ampPlayerView) {
        // Needs the activity because the presenter gets it to build the player. Without one the
        // call is only logged.
        if (getActivity() != null) {
            mPresenter.initPlayer(getActivity(), mGidCamera, playerSize, ampPlayerView);
        } else {
            mLogger.warn("Could not init player: Activity is null");
        }
    }

    private void showDigitalOutputDialog() {
        // The dialog lists the digital output entities stored at the time it opens. A trigger is
        // sent at once and the dismiss follows after the delay.
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_digital_output, null);

        // digital outputs
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        DigitalOutputListAdapter adapter = new DigitalOutputListAdapter(mDigitalOutputEntities,
                (uuid, digitalOutputName) -> {
                    triggerDigitalOutput(uuid, digitalOutputName);

                    // dismiss the dialog after a short delay
                    postRunnableWithDelay(() -> {
                        // If mHandler is null at that moment, postRunnableWithDelay does nothing
                        // and the sheet stays open.
                        dialog.dismiss();
                    }, DISMISS_DIALOG_DELAY_MS);
                });

        recyclerView.setAdapter(adapter);

        dialog.setContentView(view);
        dialog.show();
    }

    private void showPTZPresetDialog(ArrayList<PTZControl> presets) {
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.ptz_preset_output, null);

        // presets
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        // Here the preset request and the dismiss both go through the delayed runnable, so neither
        // runs when mHandler is null.
        PTZPresetListAdapter adapter = new PTZPresetListAdapter(presets,
                (id, name) -> {
                    // activate the preset and dismiss the dialog after a short delay
                    postRunnableWithDelay(() -> {
                        ptzPresetActivate(id);
                        dialog.dismiss();
                    }, DISMISS_DIALOG_DELAY_MS);
                });
        recyclerView.setAdapter(adapter);

        dialog.setContentView(view);
        dialog.show();
    }

    private void showPTZTourDialog(ArrayList<PTZControl> presets, boolean isPTZPattern) {
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.ptz_tour_output, null);

        // tour stop button
        Button btnStopTour = (Button) view.findViewById(R.id.stop_tour_btn);

        // tours
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        // Starting a tour follows the preset pattern: the request and the dismiss run together
        // after the delay.
        PTZTourListAdapter adapter = new PTZTourListAdapter(presets,
                (id, name) -> {
                    // start the tour and dismiss the dialog after a short delay
                    postRunnableWithDelay(() -> {
                        ptzTourStart(id);
                        dialog.dismiss();
                    }, DISMISS_DIALOG_DELAY_MS);
                });
        recyclerView.setAdapter(adapter);

        // The stop button is hidden when onPTZSupported reported shouldHidePTZTourBtn, stored as
        // isPTZPattern.
        btnStopTour.setVisibility(isPTZPattern ? View.INVISIBLE : View.VISIBLE);
        // Stop is sent at once and the sheet closes without delay.
        btnStopTour.setOnClickListener(v -> {
            ptzTourStop();
            dialog.dismiss();
        });

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Returns null without the permission. Callers treat null as a reason to ask for it.
     */
    private AudioRecordManager initAudioManager() {
        AudioRecordManager audioRecordManager = null;

        Context context = MainController.Companion.getInstance().getApplicationContext();

        if (isRecordAudioPermissionGranted) {
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioRecordManager = new AudioRecordManager(context, new AudioConverter(), audioManager);
            // The listener reads isMicMuted live, so muting takes effect without rebuilding the
            // manager.
            audioRecordManager.setAudioRecordListener(configureLevelMeterListener());
        }

        return audioRecordManager;
    }

    private AudioRecordListener configureLevelMeterListener() {
        return new AudioRecordListener() {
            @Override
            public void updateLevelMeter(LevelMeterState levelMeterState) {
                // Meter values are dropped while muted, so the meter stays at its last level.
                if (!isMicMuted) {
                    mUtilityView.updateLevelMeter(levelMeterState.getPeakPower());
                }
            }

            @Override
            public boolean isMicMuted() {
                return isMicMuted;
            }
        };
    }

    /**
     * The idle button stays in place in all three states. Loading and playing only make it
     * transparent, and idling sets alpha back to 1.
     */
    private void configAudioIdling() {
        mAudioStatusViewIdling.setVisibility(View.VISIBLE);
        mAudioStatusViewIdling.setAlpha(1);
        mAudioStatusViewLoading.setVisibility(View.INVISIBLE);
        mAudioStatusViewPlaying.setVisibility(View.INVISIBLE);
    }

    private void configAudioLoading() {
        mAudioStatusViewIdling.setAlpha(0);
        mAudioStatusViewLoading.setVisibility(View.VISIBLE);
        mAudioStatusViewPlaying.setVisibility(View.INVISIBLE);
    }

    private void configAudioPlaying() {
        mAudioStatusViewIdling.setAlpha(0);
        mAudioStatusViewLoading.setVisibility(View.INVISIBLE);
        mAudioStatusViewPlaying.setVisibility(View.VISIBLE);
    }

    /**
     * ON shows the loading view until onAudioStreamBegin switches to playing. LOADING matches
     * neither branch and does nothing.
     */
    private void configAudioStream() {
        if (mAudioState == Constant.AUDIO_STATE.ON) {
            configAudioLoading();
            mPresenter.startStreamingAudio();
        } else if (mAudioState == Constant.AUDIO_STATE.OFF) {
            configAudioIdling();
            mPresenter.stopStreamingAudio();
        }
    }

    /**
     * Enabled by handleStreamPlaying and by onStreamProviderReady when an audio stream exists.
     */
    private void updateAudioIdleButtonState(boolean isAudioReady) {
        mAudioStatusViewIdling.setEnabled(isAudioReady);
    }

    private void initLiveStream(boolean shouldResume) {
        // The resume path opens the player at the GL view's current size, but only once a site
        // with a selected gateway and mGateway are known.
        if (shouldResume) {
            // it's possible this cameras site is not active / was never loaded, check that it was.
            Site site = MainController.Companion.getInstance().getSite(new GidSite(mSiteId));

            if (site != null && site.getGatewaySelected() != null && mGateway != null) {
                initPlayer(new Point((int) mAMPGLSurfaceView.getWidth(), (int) mAMPGLSurfaceView.getHeight()), mAMPGLSurfaceView);
            }
        } else {
            // The first-start path gets a snapshot at display size, and getSnapshot calls
            // initPlayer itself in both its success and error callbacks.
            showSnapshotView();

            // calculate for screen width and height- will fit inside video view
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);

            getSnapshot(displaySize.x, displaySize.y);
        }

        // The spinner is shown on both paths, even when the resume check skipped initPlayer.
        showLoading();
    }

    private void stopLiveStream() {
        // Resetting isPlaying lets the next PLAYING status run the playback setup again.
        isPlaying = false;
        mPresenter.stopStreaming();
        mAMPGLSurfaceView.clearView();
    }

    private void startMetadataStream() {
        // Old boxes are wiped before new metadata is requested, so boxes from an earlier session
        // are not shown.
        mStreamMetaView.clearSurface();
        mPresenter.startStreamingMetaData();
    }

    private void stopIntercom() {
        // An end request is sent only for an intercom that actually started. Everything else is
        // stopped in either case.
        if (mUtilityView.getInterComState() == LiveStreamUtilityView.IntercomControlState.STARTED) {
            mPresenter.configIntercomEnding(new GidSite(mSiteId), mGidCamera);
        }

        stopUploadingAudio();
        stopLiveStream();
        stopMetadataStream();

        // The whole activity closes when an intercom ends, so this fragment does not return to the
        // plain live view.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void stopMetadataStream() {
        mPresenter.stopStreamingMetaData();
    }

    private void handleStreamBuffering() {
        if (getActivity() != null) {
            // The spinner shows while buffering. The presenter is told to update its metadata
            // cache, and the bounding boxes are kept.
            getActivity().runOnUiThread(() -> {
                // still retrieving stream data from server, do not hide bounding boxes
                showLoading();

                mPresenter.updateMetadataCacheOnBuffer();
            });
        }
    }

    private void handleStreamPlaying() {
        // isPlaying is set before the runnable is posted, so repeated PLAYING statuses in a row
        // post the setup only once.
        if (getActivity() != null && !isPlaying) {
            isPlaying = true;
            getActivity().runOnUiThread(() -> {
                mAMPGLSurfaceView.setAllowPanAndZoom(true);

                // false hides the overlay fully, including an overlay kept by a retry.
                hideErrorState(false);
                updateAudioIdleButtonState(true);

                // isVideoAnalyticsEnable is read only here, so analytics reported as available
                // after playback began take effect on the next PLAYING status.
                if (isVideoAnalyticsEnable) {
                    startMetadataStream();
                }

                // The inactivity timer starts at the first playback after onStreamProviderReady
                // creates the monitor.
                if (monitor != null && !monitor.isStarted()) {
                    monitor.startTimer();
                }
            });
        }
    }

    private void handleStreamStopped() {
        if (getActivity() != null) {
            // isPlaying is reset at once, while the metadata stop and the timer stop wait for the
            // UI thread.
            isPlaying = false;
            getActivity().runOnUiThread(() -> {
                stopMetadataStream();

                if (monitor != null) {
                    monitor.stopTimer();
                }
            });

            ConnectionResult cameraStatus = Util.getCameraConnectionStatus(mGidCamera);
            // A stop while the camera is still connected asks MainController to refresh the camera
            // from the site, with no callbacks.
            switch (cameraStatus.status) {
                case CONNECTED:
                    // refresh the camera from the site
                    MainController.Companion.getInstance().getCameraFromSite(mSite, mCameraId, null, null);
                    break;
                default:
                    break;
            }
        }
    }

    private void handleStreamError(String errorText, boolean isTapToRetry) {
        // A failed stream resets isPlaying, hides the spinner, stops metadata and shows the error,
        // all only while an activity exists.
        if (getActivity() != null) {
            isPlaying = false;
            getActivity().runOnUiThread(() -> {
                hideLoading();
                stopMetadataStream();
                showErrorState(errorText, isTapToRetry);
            });
        }
    }

    private void startUploadingAudio() {
        // Without a recorder, this asks for the permission and returns. A later grant creates the
        // recorder but does not start recording, so the user has to press again.
        if (mAudioRecordManager == null) {
            requestAudioRecordPermission();
            return;
        }

        // The talk-down status is fetched on every press, and the content type is chosen from what
        // the camera reports.
        MainController.Companion.getInstance().getAudioTalkdownStatus(mGidCamera, mObtetraService, contentTypes -> {
            Constant.AudioContentType contentType;

            // check for codec that match order
            if (contentTypes.contains(Constant.AudioContentType.MEDIA_TYPE_OPUS)) {
                // Opus is preferred, then PCMU. A camera reporting neither gets the
                // speaker-disabled handling and no recording.
                contentType = Constant.AudioContentType.MEDIA_TYPE_OPUS;
            } else if (contentTypes.contains(Constant.AudioContentType.MEDIA_TYPE_PCMU)) {
                contentType = Constant.AudioContentType.MEDIA_TYPE_PCMU;
            } else {
                processSpeakerNotEnabled(new ApiErrorBundle(null, "No available codec"));
                return;
            }

            // A usable codec marks talk-down as enabled, even if the capability check had not set
            // the flag before.
            isAudioTalkDownEnable = true;

            // Over WebRTC the recorder gets the camera id. Otherwise it gets null there and relies
            // on the URL below.
            boolean isWebRTC = MainController.Companion.getInstance().isConnectionWebRtcForObject(mGidCamera);

            mCustomRequestBody = new AudioPostRequest();
            mCustomRequestBody.setContentType(contentType.toMediaType());
            URL audioUrl = null;
            if (mObtetraService != null) {
                // Only the URL of the built request is read here and handed to startRecording. It
                // stays null when mObtetraService is null.
                audioUrl = mObtetraService.postAudioData(mCameraId, mSite.getSessionToken(), "live", "audio", mCustomRequestBody).request().url().url();
            }

            mAudioRecordManager.startRecording(isWebRTC ? mGidCamera : null, audioUrl, contentType);
        }, error -> {
            // The status lookup's error path leads to the same speaker-disabled handling as a
            // missing codec.
            processSpeakerNotEnabled(error);
        });

    }

    /**
     * Clears the talk-down flag, stops any recording, shows the speaker-disabled dialog and logs
     * the reason.
     */
    void processSpeakerNotEnabled(ErrorBundle error) {
        isAudioTalkDownEnable = false;

        mAudioRecordManager.stopRecording();
        showSpeakerNotEnableDialog();
        mLogger.warn("ATD Usability check failed: " + error.getErrorMessage());
    }

    private void stopUploadingAudio() {
        // Safe to call before the permission is granted, because a null recorder is skipped.
        if (mAudioRecordManager != null) {
            mAudioRecordManager.stopRecording();
        }
    }

    private void showTimestampIntercomNone() {
        // Normal banner: light background, bold prefix and the placeholder time. It also ends any
        // flashing left by the pending banner.
        mTimestampContainer.setBackgroundColor(getResources().getColor(R.color.bg_white));
        mTimestampPrefix = new SpannableString(getResources().getString(R.string.fragment_camera_live_timestamp_prefix));
        mTimestampPrefix.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dark_header_text)), 0, mTimestampPrefix.length(), 33);
        mTimestampPrefix.setSpan(new StyleSpan(Typeface.BOLD), 0, mTimestampPrefix.length(), 33);

        SpannableString spannableString = new SpannableString("- - -");
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_text)), 0, spannableString.length(), 34);
        updateTimestamp(mTimestampPrefix, spannableString);

        mTimestampContainer.clearAnimation();
    }

    private void showTimestampIntercomPending() {
        mTimestampContainer.setBackgroundColor(getResources().getColor(R.color.intercom_pending_status));
        mTimestampPrefix = new SpannableString(getResources().getString(R.string.intercom_status_label_pending));
        mTimestampPrefix.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 0, mTimestampPrefix.length(), 33);
        mTimestampPrefix.setSpan(new StyleSpan(Typeface.BOLD), 0, mTimestampPrefix.length(), 33);
        // The pending and answer banners take the whole text currently shown and recolour it, so
        // no new time value is needed.
        SpannableString spannableString = new SpannableString(mTimestamp.getText().toString());
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 0, spannableString.length(), 34);
        updateTimestamp(mTimestampPrefix, spannableString);

        // The flashing animation runs until a later banner calls clearAnimation.
        Util.applyFlashingAnimation(mTimestampContainer);
    }

    private void showTimestampIntercomAnswer() {
        mTimestampContainer.setBackgroundColor(getResources().getColor(R.color.intercom_active_status));
        mTimestampPrefix = new SpannableString(getResources().getString(R.string.intercom_status_label_active));
        mTimestampPrefix.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bg_white)), 0, mTimestampPrefix.length(), 33);
        mTimestampPrefix.setSpan(new StyleSpan(Typeface.BOLD), 0, mTimestampPrefix.length(), 33);
        SpannableString spannableString = new SpannableString(mTimestamp.getText().toString());
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bg_white)), 0, spannableString.length(), 34);
        updateTimestamp(mTimestampPrefix, spannableString);

        mTimestampContainer.clearAnimation();
    }

    /**
     * Used by handleIntercomFailed. It sets the ended background, stores the ended prefix for the
     * next updateTimestamp call and stops any flashing.
     */
    private void showTimestampIntercomEnd() {
        mTimestampContainer.setBackgroundColor(getResources().getColor(R.color.intercom_end_status));
        mTimestampPrefix = new SpannableString(getResources().getString(R.string.intercom_status_label_ended));
        mTimestampPrefix.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bg_white)), 0, mTimestampPrefix.length(), 33);

        SpannableString spannableString = new SpannableString(mTimestamp.getText().toString());
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bg_white)), 0, spannableString.length(), 34);

        mTimestampContainer.clearAnimation();
    }

    //Permission
    private void requestAudioRecordPermission() {
        // The result comes back to onRequestPermissionsResult with
        // RECORD_AUDIO_PERMISSION_REQUEST.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSION_REQUEST);
    }

    private void showPermissionRationaleDialog() {
        DialogFragmentInform dialogFragmentInform = DialogFactory.getDialogFragmentInform(getString(R.string.dialog_permission_denied_title_recorded_audio), getString(R.string.dialog_permission_denied_content_recorded_audio), true);
        dialogFragmentInform.show(getChildFragmentManager(), "DIALOG_FRAGMENT_INFORM");
    }

    private void showSpeakerNotEnableDialog() {
        DialogFragmentInform dialogFragmentInform = DialogFactory.getDialogFragmentInform(getString(R.string.dialog_error_audio_speaker_output_disabled), true);
        dialogFragmentInform.show(getChildFragmentManager(), "DIALOG_FRAGMENT_INFORM");
    }


    // Callback handlers ------------------------------------------------------

    @Override
    public void onLiveStreamStartFail(ErrorBundle errorBundle) {
        // A failed start shows the presenter's message without tap-to-retry.
        showErrorState(errorBundle.getErrorMessage(), false);
    }

    @Override
    public void onLiveStreamStartSuccess() {
        // The camera is fetched again so the surface shape matches it: fisheye cameras use the
        // ceiling perspective and all others the default.
        mCamera = MainController.Companion.getInstance().getCamera(mGidCamera);

        if (mCamera != null && mCamera.isFishEye()) {
            mAMPGLSurfaceView.updateVideoShape(AMPCameraPerspective.FISHEYE_CEILING, true);
        } else {
            mAMPGLSurfaceView.updateVideoShape(AMPCameraPerspective.DEFAULT, true);
        }

        // Site and gateway are looked up by camera id here, unlike ConnectivityEvent, which looks
        // them up by site.
        mSite = MainController.Companion.getInstance().getSite(mGidCamera);
        mGateway = MainController.Companion.getInstance().getGateway(mGidCamera);
        // mGateway and mObtetraService must be set before the capability checks start, because
        // the PTZ and audio talk-down checks pass them on. The checks form a chain of callbacks.
        // Digital output comes first. onDigitalOutputEnabled or onDigitalOutputDisabled then start
        // the PTZ, fisheye and analytics checks. onPTZSupported or onPTZNotSupported start the
        // audio talk-down check, and its result finally updates the utility view.
        mObtetraService = mGateway.getObtetraService();

        // wait for camera properties to be fetched, then will check for patrol and digital output functionality
        mPresenter.checkDigitalOutputCapability(mSite, mCamera);

        // The player opens only while the fragment is marked visible. A hidden fragment opens it
        // later, when onHiddenChanged shows it again.
        if (isVisibleToUser) {
            initLiveStream(false);
        }

        boolean isRecordedVideoEnable = Util.isSwitchToRecordedSupported(mSiteId);
        setMenuItem(R.id.menu_live_action_go_to_recorded, isRecordedVideoEnable);
    }

    @Override
    public void onAudioTalkDownEnabled(Constant.AudioContentType audioContentType) {
        // The talk-down result ends the capability chain, so the utility view is updated here.
        isAudioTalkDownEnable = true;

        updateLiveUtilityView();

    }

    @Override
    public void onAudioTalkDownDisabled(ErrorBundle errorBundle) {
        // The disabled case also updates the view, so PTZ controls still appear when only PTZ is
        // available.
        updateLiveUtilityView();
    }

    @Override
    public void onDigitalOutputEnabled() {
        // With digital output available, the entity list is also fetched. Both branches then go on
        // with the PTZ, fisheye and analytics checks.
        fetchDigitalOutputEntity();
        checkPTZControlsCapability();
        checkFisheyeCapability();

        mPresenter.checkVideoAnalyticsCapability(mCamera, MainController.Companion.getInstance().isVideoAnalyticsEnabled());

    }

    @Override
    public void onDigitalOutputDisabled() {
        checkPTZControlsCapability();
        checkFisheyeCapability();

        mPresenter.checkVideoAnalyticsCapability(mCamera, MainController.Companion.getInstance().isVideoAnalyticsEnabled());
    }

    @Override
    public void onGetDigitalOutputEntityInfoSuccess(ArrayList<EntityInfo> digitalOutputEntities) {
        // The entity list is replaced and the button shown on the UI thread, so the dialog never
        // reads a list that is still being swapped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                mDigitalOutputEntities = digitalOutputEntities;
                mDigitalOutputBtn.setVisibility(View.VISIBLE);
            });
        }
    }

    @Override
    public void onGetDigitalOutputEntityInfoFail(ErrorBundle errorBundle) {
        mLogger.warn("Get DigitalOutputEntity failed: " + errorBundle.getErrorMessage());

        // Failure hides the button, so no empty dialog can be opened.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> mDigitalOutputBtn.setVisibility(View.INVISIBLE));
        }
    }

    @Override
    public void onTriggerDigitalOutputSuccess() {
        mLogger.info("Trigger digital output success");
    }

    @Override
    public void onTriggerDigitalOutputFail(String digitalOutputName, ErrorBundle errorBundle) {
        // The failure dialog is shown only while an activity exists, because it needs the child
        // fragment manager.
        if (getActivity() != null) {
            showDigitalOutputTriggerFailedDialog(digitalOutputName);
            mLogger.warn("Trigger digital output fail: " + errorBundle.getErrorMessage());
        }
    }

    @Override
    public void onTriggerDigitalOutputFailPermissionDenied(String digitalOutputName, ErrorBundle errorBundle) {
        if (getActivity() != null) {
            showDigitalOutputTriggerFailedPermissionDeniedDialog(digitalOutputName);
            mLogger.warn("Trigger digital output fail: " + errorBundle.getErrorMessage());
        }
    }

    @Override
    public void onVideoAnalyticsAvailable() {
        // The presenter flag and the local flag are set together. handleStreamPlaying reads the
        // local one to start metadata.
        mPresenter.setIsVideoAnalyticsEnable(true);

        isVideoAnalyticsEnable = true;
    }

    @Override
    public void onVideoAnalyticsUnavailable(ErrorBundle errorBundle) {
        mLogger.info("Video analytic disabled: " + errorBundle.getErrorMessage());

        mPresenter.setIsVideoAnalyticsEnable(false);

        isVideoAnalyticsEnable = false;
    }

    @Override
    public void onMetaDataStart() {
        // Both start and error wipe the overlay, so stale boxes never remain.
        mStreamMetaView.clearSurface();
    }

    @Override
    public void onMetaDataError(ErrorBundle errorBundle) {
        mStreamMetaView.clearSurface();
        mLogger.warn(errorBundle.getErrorMessage());
    }

    @Override
    public void onImagePollUpdating(Bitmap snapshot, long newTimeMs) {
        // The time text is built before the UI post. isVisible() here is the Fragment's own
        // visibility check, not the flag set through isVisible(boolean).
        if (getActivity() != null) {
            String timestampTextString = Util.getVideoTimeStampFromDateTime(new DateTime((long) newTimeMs, DateTimeZone.getDefault()));
            SpannableString timestampText = new SpannableString(timestampTextString);
            timestampText.setSpan(new ForegroundColorSpan(Util.getColor(R.color.light_text)), 0, timestampText.length(), 34);

            getActivity().runOnUiThread(() -> {
                showSnapshotView();
                hideLoading();

                mAMPGLSurfaceView.setImageBitmap(snapshot, true);
                if (isVisible()) {
                    updateTimestamp(mTimestampPrefix, timestampText);
                }
            });
        }
    }

    @Override
    public void onUpdatingStreamInprogress() {
        mLogger.info("Loading tiles...");
    }

    @Override
    public void onUpdatingStreamCompleted() {
        // The spinner hides only when the presenter already has a non-zero stream time.
        if (getActivity() != null && mPresenter.getTimeMs() != 0) {
            getActivity().runOnUiThread(() -> {
                hideLoading();
            });
        }
    }

    @Override
    public void onAudioStreamBegin() {
        if (getActivity() != null) {
            // Switches the audio button from loading to playing once listen audio begins.
            getActivity().runOnUiThread(this::configAudioPlaying);
        }
    }

    @Override
    public void onAudioStreamEnd() {
        // not used
    }

    @Override
    public void onAudioStreamError(AudioErrorBundle e) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Error code -7 skips the dialog, but every error still sets the audio state back
                // to OFF and the idle view.
                if (e.getErrorCode() != -7) {
                    showAudioUnableToStreamDialog();
                }

                mAudioState = Constant.AUDIO_STATE.OFF;
                configAudioIdling();
            });
        }
    }

    @Override
    public void onError(String errorMessage, ErrorBundle errorBundle) {
        // Only the message and the error class name are logged.
        mLogger.warn(errorMessage + " : " + errorBundle.getClass().getSimpleName());
    }

    private void showAudioUnableToStreamDialog() {
        DialogFragmentInform dialogFragmentInform = DialogFactory.getDialogFragmentInform(getString(R.string.dialog_error_audio_unable_to_stream), true);
        dialogFragmentInform.show(getChildFragmentManager(), "DIALOG_FRAGMENT_INFORM");
    }

    private void showDigitalOutputTriggerFailedDialog(String digitalOutputName) {
        // The digital output name is put into the localized message with String.format.
        String message = String.format(getString(R.string.digital_output_trigger_fail), digitalOutputName);

        DialogFragmentInform dialogFragmentInform = DialogFactory.getDialogFragmentInform(message, true);
        dialogFragmentInform.show(getChildFragmentManager(), "DIALOG_FRAGMENT_INFORM");
    }

    private void showDigitalOutputTriggerFailedPermissionDeniedDialog(String digitalOutputName) {
        String message = String.format(getString(R.string.digital_output_trigger_fail_permission_denied), digitalOutputName);

        DialogFragmentInform dialogFragmentInform = DialogFactory.getDialogFragmentInform(message, true);
        dialogFragmentInform.show(getChildFragmentManager(), "DIALOG_FRAGMENT_INFORM");
    }


    @Override
    public void onMetaDataReceived(ArrayList<RectF> person_boxes, ArrayList<RectF> vehicle_boxes) {
        //resets the callback to clear surface
        removeCallback(mClearSurfaceRunnable);
        // The clear is rescheduled on every frame, so boxes stay while frames keep arriving.
        postRunnableWithDelay(mClearSurfaceRunnable, CLEAR_BOUNDING_BOX_INTERVAL_MS);

        mStreamMetaView.setBoxes(person_boxes, vehicle_boxes);
        // postInvalidate can be called from a non-UI thread, and this callback does not post to
        // the UI thread before redrawing.
        mStreamMetaView.postInvalidate();

        if (mDebugOverlay.getVisibility() == View.VISIBLE) {
            // The debug text is empty when there are no boxes. For example 2 persons and 1 vehicle
            // show "P:2, V:1".
            String text = (person_boxes.isEmpty() && vehicle_boxes.isEmpty()) ? "" : "P:" + person_boxes.size() + ", V:" + vehicle_boxes.size();

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> mDebugOverlay.updateBoundingBoxDebugInfo(text));
            }

        }
    }

    @Override
    public void onPTZSupported(ArrayList<PTZControl> presets, ArrayList<PTZControl> patterns,
                               PTZManualControlView.MovementSupportType movementSupportType,
                               boolean shouldHidePTZTourBtn, boolean isLocked, boolean shouldShowLockPTZBtn,
                               boolean isLockMyself) {

        // The lock and tour flags are stored before the chain goes on, because
        // updateLiveUtilityView reads them at the end of the talk-down check.
        isPTZControlEnable = true;
        isPTZControlLocked = isLocked;
        isPTZPattern = shouldHidePTZTourBtn;
        isLockPTZSupported = shouldShowLockPTZBtn;
        isPTZLockedBySameUser = isLockMyself;

        mPTZPresets = presets;
        mPTZTours = patterns;
        // The manual control view is told which movements the camera supports before it can be
        // used.
        mPTZView.setMovementSupportType(movementSupportType);

        // The PTZ result, supported or not, continues the chain with the talk-down check.
        checkATDCapability();
    }

    @Override
    public void onPTZNotSupported(ErrorBundle errorBundle) {
        isPTZControlEnable = false;
        checkATDCapability();
    }

    @Override
    public void onActivatePTZPresetSuccess(int presetId) {
        mLogger.info("Activate PTZPreset success");
    }

    @Override
    public void onActivatePTZPresetFail(ErrorBundle errorBundle) {
        mLogger.warn("Activate PTZPreset fail");

        // The toast is posted to the main thread and adds the error message to the generic text.
        MainController.Companion.getInstance().postOnMainThread(() ->
                Toast.makeText(getActivity(), getString(R.string.ptz_error_message_activate_failed_generic) + errorBundle.getErrorMessage(), Toast.LENGTH_SHORT).show()
        );
    }

    @Override
    public void onStartPTZTourSuccess(int tourId, boolean isPattern) {
        mLogger.info("Start PTZTour success");
    }

    @Override
    public void onStartPTZTourFail(ErrorBundle errorBundle) {
        mLogger.info("Start PTZTour fail");

        MainController.Companion.getInstance().postOnMainThread(() ->
                Toast.makeText(getActivity(), getString(R.string.ptz_error_message_activate_failed_generic), Toast.LENGTH_SHORT).show()
        );
    }

    @Override
    public void onStopPTZTourSuccess(int tourId, boolean isPattern) {
        mLogger.info("Stop PTZTour success");
    }

    @Override
    public void onStopPTZTourFail(ErrorBundle errorBundle) {
        mLogger.info("Start PTZTour fail");

        MainController.Companion.getInstance().postOnMainThread(() ->
                Toast.makeText(getActivity(), getString(R.string.ptz_error_message_activate_failed_generic), Toast.LENGTH_SHORT).show()
        );

    }

    @Override
    public void onLockPTZSuccess(String lockSessionId) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // The lock is recorded and its session id is stored on the camera object.
                isPTZControlLocked = true;
                hideLoading();
                mCamera.setPTZLockSession(lockSessionId);
            });
        }
    }

    @Override
    public void onLockPTZFail(ErrorBundle errorBundle) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                hideLoading();

                // The lock button is redrawn from the unchanged fields, so it shows the real state
                // after a failed request.
                mUtilityView.updateLockButton(isPTZControlLocked, isLockPTZSupported, isPTZLockedBySameUser, mPTZUtilityState);
                Toast.makeText(getActivity(), getString(R.string.ptz_error_message_lock_failed), Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public void onUnlockPTZSuccess() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                isPTZControlLocked = false;
                // Unlocking clears the flag and resets the camera's lock session through
                // setPTZLockSession.
                mCamera.setPTZLockSession("");
                hideLoading();

            });
        }

    }

    @Override
    public void onUnlockPTZFail(ErrorBundle errorBundle) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                hideLoading();
                mUtilityView.updateLockButton(isPTZControlLocked, isLockPTZSupported, isPTZLockedBySameUser, mPTZUtilityState);
                Toast.makeText(getActivity(), getString(R.string.ptz_error_message_unlock_failed), Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public void onContinuousMovePTZSuccess(PTZContinuous PTZContinuous, boolean isZooming) {
        // Only drag moves give feedback to mPTZView. Zoom button moves stay silent on success.
        if (getActivity() != null && !isZooming) {
            getActivity().runOnUiThread(() -> {
                mPTZView.dragToFocusSuccess();
            });
        }
    }

    @Override
    public void onContinuousMovePTZFail(ErrorBundle errorBundle, boolean isZooming) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                Toast.makeText(getActivity(), getString(R.string.ptz_error_message_activate_failed_generic), Toast.LENGTH_SHORT).show();

                // A failed move always shows a toast, but only drag failures reset the drag state
                // in mPTZView.
                if (!isZooming) {
                    mPTZView.dragToFocusFail();
                }
            });
        }
    }

    @Override
    public void onTapToFocusSuccess() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                mPTZView.tapToFocusSuccess();
            });
        }
    }

    @Override
    public void onTapToFocusFail(ErrorBundle errorBundle) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                Toast.makeText(getActivity(), getString(R.string.ptz_error_message_activate_failed_generic), Toast.LENGTH_SHORT).show();
                mPTZView.tapToFocusFail();
            });
        }
    }

    @Override
    public void onTapToROISuccess() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                mPTZView.roiToFocusSuccess();
            });
        }
    }

    @Override
    public void onTapToROIFail(ErrorBundle errorBundle) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                Toast.makeText(getActivity(), getString(R.string.ptz_error_message_activate_failed_generic), Toast.LENGTH_SHORT).show();
                mPTZView.roiToFocusFail();
            });
        }
    }

    @Override
    public void onIntercomPendingSuccess() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Audio is set ON before the stream starts, so onStreamProviderReady applies it:
                // the intent is not DEFAULT on this path.
                mAudioState = Constant.AUDIO_STATE.ON;
                boolean isWebRTC = MainController.Companion.getInstance().isConnectionWebRtcForObject(mGidCamera);
                mUtilityView.setIntercomControlState(LiveStreamUtilityView.IntercomControlState.PENDING, isMicMuted, isWebRTC);

                // The pending intercom starts the live stream only after the presenter confirms
                // the pending state.
                mPresenter.configLiveStreamStarting(mGidCamera);
            });
        }
    }

    @Override
    public void onIntercomPendingFail(ErrorBundle errorBundle) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> handleIntercomFailed(getString(R.string.intercom_error_starting)));
        }
    }

    @Override
    public void onIntercomStartSuccess(boolean startStream) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {

                boolean isWebRTC = MainController.Companion.getInstance().isConnectionWebRtcForObject(mGidCamera);
                // The utility view moves to STARTED with the current mute flag and connection
                // type.
                mUtilityView.setIntercomControlState(LiveStreamUtilityView.IntercomControlState.STARTED, isMicMuted, isWebRTC);

                mAudioState = Constant.AUDIO_STATE.ON;

                // startStream is false when answering during an already running stream.
                if (startStream) {
                    mPresenter.configLiveStreamStarting(mGidCamera);
                }

                showTimestampIntercomAnswer();
                // Answering starts the talk upload at once. Without the permission this turns into
                // a permission request.
                startUploadingAudio();
                // Recording the answered intent lets a CameraEvent replay this callback and lets
                // onStreamProviderReady apply the audio state.
                mLiveStreamIntent = Constant.LIVE_STREAM_INTENT.INTERCOM_ANSWER;
            });
        }
    }

    @Override
    public void onIntercomStartFail(ErrorBundle errorBundle) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> handleIntercomFailed(getString(R.string.intercom_error_starting)));
        }
    }

    @Override
    public void onIntercomEndSuccess() {
        // The intent returns to DEFAULT before the activity check, so the reset happens even when
        // the activity is gone.
        mLiveStreamIntent = Constant.LIVE_STREAM_INTENT.DEFAULT;

        if (getActivity() != null) {
            mLogger.warn("End intercom success");
        }
    }

    @Override
    public void onIntercomEndFail(ErrorBundle errorBundle) {
        if (getActivity() != null) {
            mLogger.warn("End intercom fail: " + errorBundle.getErrorMessage());
        }
    }

    @Override
    public void onIntercomIncorrectState(ErrorBundle errorBundle) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Every intercom failure shows a dialog whose OK closes the activity, and resets
                // the utility view to NONE.
                handleIntercomFailed(errorBundle.getErrorMessage());
            });
        }
    }

    @Override
    public void onIntercomGetFail(ErrorBundle errorBundle) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                handleIntercomFailed(getString(R.string.intercom_error_starting));
            });
        }
    }

    @Override
    public void onIntercomTimeout() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                handleIntercomFailed(getString(R.string.intercom_timeout));
            });
        }
    }

    @Override
    public void onShouldUpdatePlayerFrame(ConstraintLayout.LayoutParams layoutParams, float xPos, float yPos) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // The presenter sets the frame size and position. The overlay gets the same layout
                // and size, so bounding boxes stay aligned with the video.
                mAMPGLSurfaceView.setupMatrix(xPos, yPos);
                mAMPGLSurfaceView.updateVideoSize(layoutParams.width, layoutParams.height);
                mAMPGLSurfaceView.setAlpha(1.0f);

                mStreamMetaView.setLayoutParams(layoutParams);
                mStreamMetaView.setDimension(layoutParams.width, layoutParams.height);
            });
        }
    }

    @Override
    public void onStreamProviderReady(StreamProvider provider) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // mCamera may already have been cleared; in that case ignore this stream.

                if (mCamera != null) {
                    // Wall cameras get no Z rotation.
                    if (mCamera.getCameraInfo().getPerspective() == CameraPerspective.WALL) {
                        mAMPGLSurfaceView.setAllowZRotation(false);
                    }

                    if (mCamera != null && mCamera.isFishEye()) {
                        mPresenter.enableFisheyeHdsm();
                    }
                    // for debug purpose only
                    if (mDebugOverlay.getVisibility() == View.VISIBLE) {
                        mDebugOverlay.setCamera(mCamera);
                    }

                    // A remaining idle time of zero shows the inactivity message and does not
                    // start streaming. A positive value limits the session. A negative value means
                    // no limit.
                    long remainingTime = MainController.Companion.getInstance().getConnectionIdleTime(mCamera.getGidCamera());

                    /**
                     * If remaining time is zero, it means inactive, show the inactivity message
                     * If remaining time is more than zero, start a count down
                     * Otherwise there is no inactivity limit
                     */

                    if (remainingTime == 0l) {
                        // no matter what happen, just show the inactivity alone
                        showErrorState(activity.getString(R.string.turn_message_user_inactivity), false);
                    } else if (remainingTime > 0) {
                        // with remaining time, start a counter or restart
                        if (monitor != null) {
                            // An existing monitor is stopped before it is replaced, so only one
                            // countdown runs.
                            monitor.stopTimer();
                        }

                        // When the countdown runs out, the stream stops and a retryable inactivity
                        // error appears. Its timer starts in handleStreamPlaying, not here.
                        monitor = new UserInactivityMonitor(remainingTime, (i) -> {
                            stopLiveStream();
                            activity.runOnUiThread(() -> {
                                showErrorState(getString(R.string.turn_message_user_inactivity), true);
                            });
                        });

                        // The start request carries the surface's current scale, content rect and
                        // offset, plus whether listen audio should be on.
                        mPresenter.startStreaming(mAMPGLSurfaceView.getScale(), mAMPGLSurfaceView.getContentRect(), mAMPGLSurfaceView.getContentOffset(), mAudioState == Constant.AUDIO_STATE.ON);

                        // config the audio according to the previous state
                        if (mLiveStreamIntent != Constant.LIVE_STREAM_INTENT.DEFAULT) {
                            // Applies the audio state set by the intercom callbacks. On the
                            // DEFAULT path a new stream starts with the audio button as it is.
                            configAudioStream();
                        }
                    } else {
                        // no inactivity limit
                        mPresenter.startStreaming(mAMPGLSurfaceView.getScale(), mAMPGLSurfaceView.getContentRect(), mAMPGLSurfaceView.getContentOffset(), mAudioState == Constant.AUDIO_STATE.ON);

                        // config the audio according to the previous state
                        if (mLiveStreamIntent != Constant.LIVE_STREAM_INTENT.DEFAULT) {
                            configAudioStream();
                        }
                    }

                    // The audio button is offered only when the provider has an audio stream and
                    // is not falling back to image polling.
                    if (provider != null && !provider.getAudioStreams().isEmpty() && !provider.shouldFallbackToImagePolling()) {
                        // Only the first audio stream is read, and only for debug info.
                        AMPAudioStream ampAudioStream = (AMPAudioStream) provider.getAudioStreams().iterator().next();

                        String audioStreamUrl = ampAudioStream.getStreamUrl() != null ? ampAudioStream.getStreamUrl() : "Could not get Audio Stream url";

                        mDebugOverlay.updateAudioDebugInfo(audioStreamUrl, String.valueOf(ampAudioStream.getAudioSamplingRate()));

                        updateAudioIdleButtonState(true);
                        mAudioStatusViewIdling.setVisibility(View.VISIBLE);

                    } else {
                        // GONE, not INVISIBLE: onSingleTap checks for GONE and then never reveals
                        // these views.
                        mAudioStatusViewIdling.setSelected(false);
                        mAudioStatusViewIdling.setVisibility(View.GONE);
                        mAudioStatusViewLoading.setVisibility(View.GONE);
                        mAudioStatusViewPlaying.setVisibility(View.GONE);
                    }

                    // Update WebRTC video socket debug info
                    if (mGateway.getConnectiontype() == Gateway.ConnectionType.WEBRTC) {
                        DataChannelClient dataChannelClient = (DataChannelClient) mGateway.getSocketClient();

                        mDebugOverlay.updateWebrtcConnection(dataChannelClient.localPeerConnectionType.toString(),
                                dataChannelClient.localPeerConnectionAddress,
                                dataChannelClient.remotePeerConnectionType.toString(),
                                dataChannelClient.remotePeerConnectionAddress);
                    }
                }
            });
        }
    }

    @Override
    public void onStreamTimeUpdate(long newTimeMs, long packetBuff, long frameBuff) {
        // Updates run only while the fragment is visible, so a hidden fragment keeps its
        // placeholder time.
        if (isVisible() && getActivity() != null) {
            String timestampTextString = Util.getVideoTimeStampFromDateTime(new DateTime((long) newTimeMs, DateTimeZone.getDefault()));
            SpannableString timestampText = new SpannableString(timestampTextString);
            timestampText.setSpan(new ForegroundColorSpan(Util.getColor(R.color.light_text)), 0, timestampText.length(), 34);

            getActivity().runOnUiThread(() -> {
                // The first time update removes the snapshot placeholder and hides the spinner.
                dismissSnapshotView();

                if (mProgressBar.getVisibility() == View.VISIBLE) {
                    hideLoading();
                }

                if (mDebugOverlay.getVisibility() == View.VISIBLE) {
                    mDebugOverlay.updateDebugInfo(newTimeMs, packetBuff, frameBuff);
                }

                // The timestamp is rebuilt with the current prefix and codec on every update.
                updateTimestamp(mTimestampPrefix, timestampText);
            });
        }
    }

    @Override
    public float getScale() {
        // Reports the surface's current scale to the presenter.
        return mAMPGLSurfaceView.getScaleValue();
    }

    @Override
    public void onPlayerStatusUpdate(AMPPlayerStatus status) {
        // FINISHED and STOPPED share the stopped handling. Any status not listed becomes a
        // retryable stream-not-available error.
        switch (status) {
            case PLAYING:
                handleStreamPlaying();
                break;
            case BUFFERING:
                handleStreamBuffering();
                break;
            case FINISHED:
            case STOPPED:
                handleStreamStopped();
                break;
            default:
                String errorMessage = getString(R.string.fragment_camera_live_error_text_stream_not_available);
                handleStreamError(errorMessage, true);
                break;
        }
    }

    @Override
    public void onStreamError(AMPStream stream, AMPPlayerErrorBundle errorBundle) {
        String errorMessage;
        boolean shouldShowRetry;

        // Error codes -9 and -2 get their own messages without retry. Every other code allows
        // retry.
        switch (errorBundle.getErrorCode()) {
            case -9:
                errorMessage = getString(R.string.fragment_camera_live_error_text_unsupported_video_size);
                shouldShowRetry = false;
                break;
            case -2:
                errorMessage = getString(R.string.fragment_camera_live_error_text_invalid_codec);
                shouldShowRetry = false;
                break;
            default:
                errorMessage = getString(R.string.fragment_camera_live_error_text_stream_not_available);
                shouldShowRetry = true;
                break;
        }

        handleStreamError(errorMessage, shouldShowRetry);
    }

    @Override
    public void onCodecNameReceived(String codecName) {
        // The codec goes to the debug overlay. The field feeds the bracketed suffix on the next
        // timestamp update.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                mDebugOverlay.updateCodecName(codecName);
            });

            this.currentCodec = codecName;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // if approved, create the audio record manager
        // if denied and "never ask again" is set, show a rationale dialog

        switch (requestCode) {
            case RECORD_AUDIO_PERMISSION_REQUEST:
                // A grant creates the recorder but does not start recording.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isRecordAudioPermissionGranted = true;
                    mAudioRecordManager = initAudioManager();

                } else {
                    isRecordAudioPermissionGranted = false;
                    // The rationale is read only after a denial, and the dialog is shown only
                    // while an activity exists.
                    boolean shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);

                    if (getActivity() != null) {
                        if (!shouldShowRequestPermissionRationale) { // Once it's "neverAskAgain" checked
                            showPermissionRationaleDialog();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void postRunnableWithDelay(Runnable runnable, long delayMillis) {
        // Posting is skipped before attach and after detach, when mHandler is null.
        if (mHandler != null) {
            mHandler.postDelayed(runnable, delayMillis);
        }
    }

    private void removeCallback(Runnable runnable) {
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    private void removeAllCallbacksAndMessages() {
        // Passing null removes everything posted through this handler: the pending bounding-box
        // clear and any delayed dialog actions.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void handleIntercomFailed(String dialogTitle) {
        // A failure dialog, the utility view reset to NONE and the ended banner.
        showIntercomErrorDialog(dialogTitle);

        boolean isWebRTC = MainController.Companion.getInstance().isConnectionWebRtcForObject(mGidCamera);
        mUtilityView.setIntercomControlState(LiveStreamUtilityView.IntercomControlState.NONE, isMicMuted, isWebRTC);

        showTimestampIntercomEnd();
    }

    private void showIntercomErrorDialog(String dialogTitle) {
        DialogFragmentInform dialogFragmentInform = DialogFactory.getDialogFragmentInform(dialogTitle, false);
        // OK closes the activity, so a failed intercom never returns to the live view.
        dialogFragmentInform.setOnPositiveListener(dialogFragment -> getActivity().finish());
        dialogFragmentInform.show(getChildFragmentManager(), "DialogInformTag");
    }

    private void checkFisheyeCapability() {
        // report client dewarp info to the debug overlay
        boolean iscDewarpEnable = mCamera.isClientDewarpEnabled();
        // Used only for debug output: dewarp on or off, and the camera perspective when dewarp is
        // on.
        mDebugOverlay.updateCameraDewarpEnableInfo(iscDewarpEnable);

        if (iscDewarpEnable) {
            mDebugOverlay.updateCameraPerspectiveInfo(mCamera.getCameraPerspective());
        }
    }
}
