/*
 * Hosts a camera video player that shows either a live-stream fragment or a recorded-video
 * fragment in one container. The choice comes from the launching intent's extras, or from saved
 * state when the activity is recreated. onCreate reads the intent, restores the last shown
 * fragment and the overlay visibility, and sets up the window, toolbar and navigation bar. It then
 * calls configureFragments, which routes to showLiveFragment or showRecordedFragment. Each shown
 * fragment gets an OnStreamFragmentInteractionListener that toggles the action bar and full-screen
 * mode on taps, and lets the live and recorded fragments switch to each other in one transaction.
 * mCurrentFragment and mControlOverlayVisibility are the state shared across these paths and saved
 * in onSaveInstanceState.
 */
package com.obtetra.acc_mobile.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.FcmMessagingService;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.stream.StreamBaseFragment;
import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.events.notification.ScreenClickEvent;
import com.obtetra.acc_mobile.fragments.live_video.ampplayer.LiveFragment;
import com.obtetra.acc_mobile.fragments.recorded_video.ampplayer.RecordedFragment;
import com.obtetra.acc_mobile.fragments.recorded_video.ampplayer_timeline.RecordedFragment_Timeline;
import com.obtetra.acc_mobile.utils.DeviceUtil;
import com.obtetra.acc_mobile.utils.LogUtils;
import com.obtetra.acc_mobile.utils.Util;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CameraStreamActivity extends BaseActivity {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when savedInstanceState
     * is non-null.
     */
    private static final String CURRENT_FRAGMENT_KEY = "currentFragment";
    private static final String CONTROL_OVERLAY_VISIBILITY_KEY = "controlOverlayVisibility";

    /**
     * VISIBLE is the default set in onCreate; configureToolBar hides the action bar only when the
     * restored value is INVISIBLE.
     */
    private static final int CONTROL_OVERLAY_VISIBILITY_VISIBLE = 0;
    private static final int CONTROL_OVERLAY_VISIBILITY_INVISIBLE = 1;

    /**
     * Extra keys callers put on the launching intent; onCreate reads most of them, while
     * KEY_NOTIFICATION_TYPE is read later, in showLiveFragment, only when a new live fragment is
     * created.
     */
    public static final String KEY_VIDEO_TYPE = "typeVideo";
    public static final String KEY_SITE_ID = "idSite";
    public static final String KEY_CAMERA_ID = "idCamera";
    public static final String KEY_RECORDED_VIDEO_NAME = "nameRecordedVideo";
    public static final String KEY_CAMERA_NAME = "nameCamera";
    public static final String KEY_RECORDED_START_TIME = "timeRecordedStartTime";
    public static final String KEY_RECORDED_DURATION = "durationRecorded";
    public static final String KEY_INTERCOM_ACTION = "intercomAction";
    public static final String KEY_NOTIFICATION_TYPE = "notificationType";

    /**
     * Compared against the KEY_VIDEO_TYPE extra; configureFragments treats any value other than
     * LIVE as a request for a recorded fragment.
     */
    public static class VideoType {
        public static final int LIVE = 0;
        public static final int RECORDED = 1;
    }
    public static class StreamType {
        public static final int PRIMARY = 0;
        public static final int SECONDARY = 1;
        public static final int UNKNOWN = 2;
    }

    /**
     * Fragment tags used with findFragmentByTag, so each kind has at most one instance and both
     * can sit in the container at once, switched by hide and show. The static helpers below also
     * compare their currentFragment argument to these tags, ignoring case.
     */
    public static final String FRAGMENT_LIVE = "LIVE_STREAM_FRAGMENT";
    public static final String FRAGMENT_RECORDED = "RECORDED_STREAM_FRAGMENT";

    /**
     * Values of mCurrentFragment; INVALID holds only until a show or navigate method runs, and a
     * restored INVALID is shown as live because configureFragments checks only for RECORDED.
     */
    private static final int DISPLAY_FRAGMENT_RECORDED = 0;
    private static final int DISPLAY_FRAGMENT_LIVE = 1;
    private static final int DISPLAY_FRAGMENT_INVALID = -1;

    /**
     * Taken from the intent, defaulting to LIVE, and never changed by the fragment switches below.
     */
    private int mVideoType;
    private String mCameraId;
    private String mSiteId;
    /**
     * Index of the fragment last shown, set by every show and navigate method and saved across
     * recreation.
     */
    private int mCurrentFragment;
    /**
     * Toggled by the listeners' onVideoViewClick so that a recreated activity hides or shows the
     * action bar to match.
     */
    private int mControlOverlayVisibility;
    private FrameLayout mFragmentContainer;
    private ViewGroup mLayout;

    /**
     * Parsed from the KEY_INTERCOM_ACTION extra and passed unchanged to each LiveFragment this
     * activity creates.
     */
    private Constant.LIVE_STREAM_INTENT mLiveStreamIntent;

    private LogUtils mLogger;

    /**
     * Callbacks a stream fragment raises to this activity; each fragment gets its own instance,
     * and the live listener leaves onRecordedActionGotoLiveButtonClick empty while the recorded
     * listener leaves onLiveActionGotoRecordedButtonClick empty.
     */
    public interface OnStreamFragmentInteractionListener {
        void onVideoPlaying();
        void onVideoStopping();
        void onVideoViewClick();
        void onLiveActionGotoRecordedButtonClick();
        void onRecordedActionGotoLiveButtonClick();
    }

    /**
     * Posts a ScreenClickEvent on each ACTION_DOWN before normal dispatch, so subscribers hear of
     * every touch even when a child view consumes it; super still delivers the event to the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN)
            EventBus.getDefault().post(new ScreenClickEvent());
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Order matters: the layout must be inflated into contentContainer before initUi and
     * configureToolBar look up views, and saved state must be read before configureToolBar and
     * configureFragments, which both depend on the restored fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.activity_camera_stream, contentContainer);
        mLogger = LogUtils.getLogger(getClass());

        // These defaults stand when the intent is null: a live video, a duration of 60000, an
        // empty camera name and the current time as the recorded start.
        boolean restoreFragment = false;

        DateTime recordedStartTime = DateTime.now();
        int recordedDuration = 60000;
        String cameraName = "";
        mCurrentFragment = DISPLAY_FRAGMENT_INVALID;
        mControlOverlayVisibility = CONTROL_OVERLAY_VISIBILITY_VISIBLE;
        mVideoType = VideoType.LIVE;

        Intent intent = getIntent();
        if(intent != null) {
            mVideoType = intent.getIntExtra(KEY_VIDEO_TYPE, VideoType.LIVE);
            mSiteId = intent.getStringExtra(KEY_SITE_ID);
            mCameraId = intent.getStringExtra(KEY_CAMERA_ID);

            // When the extra is absent, 0 is passed to fromInteger.
            mLiveStreamIntent = Constant.LIVE_STREAM_INTENT.fromInteger(
                    intent.getIntExtra(KEY_INTERCOM_ACTION, 0));

            // The start time travels as a Serializable DateTime, so it must be cast back.
            recordedStartTime = (DateTime)intent.getSerializableExtra(KEY_RECORDED_START_TIME);
            recordedDuration = intent.getIntExtra(KEY_RECORDED_DURATION, 60000);
            cameraName = intent.getStringExtra(KEY_CAMERA_NAME);
        } else
            mLogger.warn("Could not start video: Intent is null");

        // A non-null bundle means recreation, so restoreFragment makes configureFragments reopen
        // the fragment that was showing rather than the intent's type; for example, a live launch
        // that switched to recorded comes back as recorded.
        if(savedInstanceState != null) {
            mCurrentFragment = savedInstanceState.getInt(CURRENT_FRAGMENT_KEY);
            mControlOverlayVisibility = savedInstanceState.getInt(CONTROL_OVERLAY_VISIBILITY_KEY);
            restoreFragment = true;
        }

        MainController appController = MainController.Companion.getInstance();

        // Prevent devices from auto-locking
        if(appController.getPreventScreenLock())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Called after inflation because it looks up the fragment container and frame layout added
        // by activity_camera_stream.
        initUi();

        configureToolBar();


        configureNavigationBar();

        // Runs after initUi so that R.id.fragment_container exists when fragments are added to it.
        configureFragments(mVideoType, mSiteId, mCameraId, recordedStartTime, recordedDuration, restoreFragment);

        // The camera name goes into the toolbar's own title view, since configureToolBar turns off
        // the action bar's built-in title.
        setActivityTitle(cameraName);
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both values are put before super so they are in the bundle onCreate receives on
        // recreation.
        outState.putInt(CURRENT_FRAGMENT_KEY, mCurrentFragment);
        outState.putInt(CONTROL_OVERLAY_VISIBILITY_KEY, mControlOverlayVisibility);

        super.onSaveInstanceState(outState);
    }

    /**
     * Acts only when currentFragment matches FRAGMENT_RECORDED and the fragment under that tag is
     * a RecordedFragment_Timeline; a plain RecordedFragment or a live tag returns false without
     * any call. It returns true exactly when updateAutoProgression was invoked.
     */
    public static boolean shouldUpdateAutoProgression(CameraStreamActivity activity, String currentFragment) {
        boolean isTimelineUsed = false;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        if(currentFragment.equalsIgnoreCase(FRAGMENT_RECORDED)) {
            StreamBaseFragment recordedVideoFragment = (StreamBaseFragment) fragmentManager.findFragmentByTag(FRAGMENT_RECORDED);
            if (recordedVideoFragment != null && recordedVideoFragment instanceof RecordedFragment_Timeline) {
                ((RecordedFragment_Timeline) recordedVideoFragment).updateAutoProgression();
                isTimelineUsed = true;
            }
        }
        return isTimelineUsed;
    }

    /**
     * Acts only for FRAGMENT_LIVE; it returns true when a live fragment was found and asked to
     * update its progress, otherwise false.
     */
    public static boolean shouldUpdateProgress(CameraStreamActivity activity, String currentFragment) {
        boolean isLiveUsed = false;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        if(currentFragment.equalsIgnoreCase(FRAGMENT_LIVE)) {
            StreamBaseFragment liveVideoFragment = (StreamBaseFragment) fragmentManager.findFragmentByTag(FRAGMENT_LIVE);
            if (liveVideoFragment != null) {
                liveVideoFragment.shouldUpdateVideoProgress();
                isLiveUsed = true;
            }
        }
        return isLiveUsed;
    }

    /**
     * Any string other than FRAGMENT_LIVE is routed to the recorded tag, so the result is false
     * only when the fragment under the chosen tag is absent.
     */
    public static boolean shouldUpdateMetadata(CameraStreamActivity activity, String currentFragment) {
        boolean isLiveUsedOrRecordedUsed = false;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        if(currentFragment.equalsIgnoreCase(FRAGMENT_LIVE)) {
            StreamBaseFragment liveVideoFragment = (StreamBaseFragment) fragmentManager.findFragmentByTag(FRAGMENT_LIVE);
            if (liveVideoFragment != null) {
                liveVideoFragment.shouldUpdateMetadata();
                isLiveUsedOrRecordedUsed = true;
            }
        }
        else
        {
            StreamBaseFragment recordedVideoFragment = (StreamBaseFragment) fragmentManager.findFragmentByTag(FRAGMENT_RECORDED);
            if (recordedVideoFragment != null) {
                recordedVideoFragment.shouldUpdateMetadata();
                isLiveUsedOrRecordedUsed = true;
            }
        }

        return isLiveUsedOrRecordedUsed;
    }

    private void configureNavigationBar() {
        // SDK 21 and up only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Video player activity will have black navbar
            getWindow().setNavigationBarColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * The toolbar becomes the action bar with its built-in title hidden. The back arrow runs
     * BaseActivity's onBackPressed. Visibility is then set from mControlOverlayVisibility so that
     * a recreated activity matches the state left by the last tap, and the isShowing checks skip
     * redundant hide or show calls.
     */
    private void configureToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // define what the back arrow does
        if(toolbar != null)
            toolbar.setNavigationOnClickListener((view) -> {
                super.onBackPressed();
            });

        if (mControlOverlayVisibility == CONTROL_OVERLAY_VISIBILITY_INVISIBLE) {
            if(getSupportActionBar().isShowing())
                getSupportActionBar().hide();
        } else {
            if(!getSupportActionBar().isShowing())
                getSupportActionBar().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the type from the launching intent, not the fragment now shown: a LIVE launch that
     * navigated to recorded still returns LIVE.
     */
    public int getVideoType() {
        return mVideoType;
    }

    /**
     * On restore the choice follows mCurrentFragment; on a fresh start it follows videoType.
     * Either way exactly one show method runs, and it sets mCurrentFragment again.
     */
    private void configureFragments(int videoType, String siteId, final String cameraId, DateTime startTime,
                                    int recordedDuration, boolean shouldRestoreFragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        if(shouldRestoreFragment) {

            if(mCurrentFragment == DISPLAY_FRAGMENT_RECORDED) {

                showRecordedFragment(fragmentManager, siteId, cameraId, startTime, recordedDuration);
            }
            else {
                showLiveFragment(fragmentManager, cameraId, siteId);
            }
        }
        else {

            if(videoType == VideoType.LIVE) {
                showLiveFragment(fragmentManager, cameraId, siteId);
            }
            else {
                showRecordedFragment(fragmentManager, siteId, cameraId, startTime, recordedDuration);
            }
        }
    }

    /**
     * If no fragment has the live tag, a new one is built and added; otherwise the one the
     * FragmentManager already holds is attached. Both branches mark it visible, record
     * DISPLAY_FRAGMENT_LIVE and install a listener bound to this fragment instance, so a fragment
     * found by tag is wired to this activity too.
     */
    private void showLiveFragment(FragmentManager fragmentManager, String cameraId, String siteId) {

        FragmentTransaction fragmentTransaction;

        StreamBaseFragment fragment = (StreamBaseFragment) fragmentManager.findFragmentByTag(FRAGMENT_LIVE);

        if (fragment == null) {
            fragmentTransaction = fragmentManager.beginTransaction();

            FcmMessagingService.FcmNotificationType notificationType = FcmMessagingService.FcmNotificationType.INVALID;

            Intent intent = getIntent();
            if(intent != null) {

                // The extra defaults to the ordinal of INVALID, and only a newly created fragment
                // receives the notification type.
                notificationType = FcmMessagingService.FcmNotificationType.fromInteger(
                        intent.getIntExtra(KEY_NOTIFICATION_TYPE, FcmMessagingService.FcmNotificationType.INVALID.ordinal()));
            }

            fragment = LiveFragment.newInstance(cameraId, siteId, mLiveStreamIntent, notificationType);
            fragment.isVisible(true);
            fragmentTransaction.add(R.id.fragment_container, fragment, FRAGMENT_LIVE);
            // commit only schedules the transaction; the listener below is set on the fragment
            // object itself, so it does not wait for the add to run.
            fragmentTransaction.commit();
        } else {
            fragment.isVisible(true);
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.attach(fragment);
            fragmentTransaction.commit();
        }
        mCurrentFragment = DISPLAY_FRAGMENT_LIVE;
        fragment.setStreamFragmentInteractionListener(configureLiveVideoFragmentInteractionListener(fragment));
    }

    private void showRecordedFragment(FragmentManager fragmentManager, String siteId,
                                      String cameraId, DateTime recordedStartTime, int recordedDuration) {

        // The site decides the player: the timeline variant, which takes no recordedDuration, or
        // the plain recorded player, which does.
        boolean isTimelineSupported = Util.isRecordedTimelineSupported(siteId);

        if (isTimelineSupported)
            showRecordedFragment_AMPPlayer_Timeline(fragmentManager, siteId, cameraId, recordedStartTime);
        else
            showRecordedFragment_AMPPlayer(fragmentManager, siteId, cameraId, recordedStartTime, recordedDuration);

    }

    /**
     * Same add-or-attach pattern as showLiveFragment under FRAGMENT_RECORDED. Because the lookup
     * is by tag only, an existing fragment of either recorded kind is the one attached.
     */
    private void showRecordedFragment_AMPPlayer(FragmentManager fragmentManager, String siteId,
                                                String cameraId, DateTime recordedStartTime, int recordedDuration) {

        StreamBaseFragment fragment = (StreamBaseFragment) fragmentManager.findFragmentByTag(FRAGMENT_RECORDED);

        if (fragment == null) {
            fragment = RecordedFragment.newInstance(siteId, cameraId, recordedStartTime, recordedDuration);
            fragment.isVisible(true);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, fragment, FRAGMENT_RECORDED);
            fragmentTransaction.commit();
        } else {
            fragment.isVisible(true);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.attach(fragment);
            transaction.commit();
        }

        mCurrentFragment = DISPLAY_FRAGMENT_RECORDED;
        fragment.setStreamFragmentInteractionListener(configureRecordedVideoFragmentInteractionListener(fragment));
    }

    /**
     * Mirrors showRecordedFragment_AMPPlayer but builds RecordedFragment_Timeline with false as
     * its last argument, whereas navigateToRecordedStreamFragment passes true.
     */
    private void showRecordedFragment_AMPPlayer_Timeline(FragmentManager fragmentManager,
                                                         String siteId, String cameraId, DateTime recordedStartTime) {

        StreamBaseFragment fragment = (StreamBaseFragment) fragmentManager.findFragmentByTag(FRAGMENT_RECORDED);

        if (fragment == null) {
            fragment = RecordedFragment_Timeline.newInstance(siteId, cameraId, recordedStartTime, false);
            fragment.isVisible(true);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, fragment, FRAGMENT_RECORDED);
            fragmentTransaction.commit();
        } else {
            fragment.isVisible(true);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.attach(fragment);
            transaction.commit();
        }

        mCurrentFragment = DISPLAY_FRAGMENT_RECORDED;
        fragment.setStreamFragmentInteractionListener(configureRecordedVideoFragmentInteractionListener(fragment));
    }

    /**
     * The returned listener closes over liveFragment, so full-screen changes go to the fragment it
     * was made for even after the activity has switched to the recorded fragment.
     */
    private OnStreamFragmentInteractionListener configureLiveVideoFragmentInteractionListener(final StreamBaseFragment liveFragment) {
        return new OnStreamFragmentInteractionListener() {

            @Override
            public void onVideoPlaying() {
                mLogger.info("Video playing");
            }

            @Override
            public void onVideoStopping() {
                mLogger.info("Video stopping");
            }

            @Override
            public void onVideoViewClick() {
                // Each tap flips three things together: action bar visibility, the fragment's
                // full-screen mode and mControlOverlayVisibility. The saved field then lets
                // configureToolBar restore the same look after recreation.
                ActionBar actionBar = getSupportActionBar();
                if(actionBar.isShowing()) {
                    actionBar.hide();

                    liveFragment.enableFullScreenMode(false);

                    mControlOverlayVisibility = CONTROL_OVERLAY_VISIBILITY_INVISIBLE;
                }
                else {
                    actionBar.show();

                    liveFragment.disableFullScreenMode(false);

                    mControlOverlayVisibility = CONTROL_OVERLAY_VISIBILITY_VISIBLE;
                }

                return;
            }

            @Override
            public void onLiveActionGotoRecordedButtonClick() {
                navigateToRecordedStreamFragment();
            }

            @Override
            public void onRecordedActionGotoLiveButtonClick() {

            }
        };
    }

    /**
     * Recorded counterpart of configureLiveVideoFragmentInteractionListener, with the same tap
     * toggle; only its go-to-live callback does anything.
     */
    private OnStreamFragmentInteractionListener configureRecordedVideoFragmentInteractionListener(final StreamBaseFragment recordedFragment) {
        return  new OnStreamFragmentInteractionListener() {

            @Override
            public void onVideoPlaying() {
                mLogger.info("Video playing");
            }

            @Override
            public void onVideoStopping() {
                mLogger.info("Video stopping");
            }

            @Override
            public void onVideoViewClick() {
                ActionBar actionBar = getSupportActionBar();
                if(actionBar.isShowing()) {
                    actionBar.hide();

                    recordedFragment.enableFullScreenMode(false);

                    mControlOverlayVisibility = CONTROL_OVERLAY_VISIBILITY_INVISIBLE;
                }
                else {
                    actionBar.show();

                    recordedFragment.disableFullScreenMode(false);

                    mControlOverlayVisibility = CONTROL_OVERLAY_VISIBILITY_VISIBLE;
                }

                return;
            }

            @Override
            public void onLiveActionGotoRecordedButtonClick() {

            }

            @Override
            public void onRecordedActionGotoLiveButtonClick() {
                navigateToLiveStreamFragment();
            }
        };
    }

    /**
     * Builds one transaction that hides the live fragment, clearing its listener so it stops
     * calling back, and shows or adds the recorded fragment, so both changes apply together. The
     * live fragment is hidden, not removed, so switching back reuses it. A new recorded fragment
     * is always the timeline variant, starting 20 seconds before the current UTC time; for
     * example, 12:00:00 UTC gives 11:59:40.
     */
    private void navigateToRecordedStreamFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        StreamBaseFragment liveFragment = (StreamBaseFragment) fragmentManager.findFragmentByTag(FRAGMENT_LIVE);
        if(liveFragment != null && liveFragment.isVisible()) {
            liveFragment.setStreamFragmentInteractionListener(null);
            transaction.hide(liveFragment);
        }
        StreamBaseFragment recordedFragment = (StreamBaseFragment) fragmentManager.findFragmentByTag(FRAGMENT_RECORDED);
        if(recordedFragment == null) {
            recordedFragment = RecordedFragment_Timeline.newInstance(mSiteId, mCameraId, new DateTime(DateTimeZone.UTC).minusSeconds(20), true);
            recordedFragment.isVisible(true);
            transaction.add(R.id.fragment_container,recordedFragment, FRAGMENT_RECORDED);
        } else {
            recordedFragment.isVisible(true);
            transaction.show(recordedFragment);
        }
        recordedFragment.setStreamFragmentInteractionListener(configureRecordedVideoFragmentInteractionListener(recordedFragment));
        swapVideoView(transaction);

        mCurrentFragment = DISPLAY_FRAGMENT_RECORDED;
    }

    /**
     * Mirrors navigateToRecordedStreamFragment. A newly created live fragment gets
     * FcmNotificationType.INVALID rather than the intent's notification type, and an existing one
     * is shown again without isVisible(true).
     */
    private void navigateToLiveStreamFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        StreamBaseFragment recordedFragment = (StreamBaseFragment) fragmentManager.findFragmentByTag(FRAGMENT_RECORDED);
        if(recordedFragment != null && recordedFragment.isVisible()) {

            recordedFragment.setStreamFragmentInteractionListener(null);
            transaction.hide(recordedFragment);
        }

        StreamBaseFragment liveFragment = (StreamBaseFragment) fragmentManager.findFragmentByTag(FRAGMENT_LIVE);
        if(liveFragment == null) {
            liveFragment = LiveFragment.newInstance(mCameraId, mSiteId, mLiveStreamIntent, FcmMessagingService.FcmNotificationType.INVALID);
            liveFragment.isVisible(true);
            transaction.add(R.id.fragment_container, liveFragment, FRAGMENT_LIVE);
        } else {
            transaction.show(liveFragment);
        }
        liveFragment.setStreamFragmentInteractionListener(configureLiveVideoFragmentInteractionListener(liveFragment));
        swapVideoView(transaction);

        mCurrentFragment = DISPLAY_FRAGMENT_LIVE;
    }

    /**
     * The navigate methods route their transaction through here, and committing it is the only
     * step taken.
     */
    private void swapVideoView(FragmentTransaction transaction) {
        transaction.commit();
    }

    /**
     * setTitle("") clears the window title so only the toolbar's own single-line TextView carries
     * the camera name.
     */
    private void setActivityTitle(String title) {
        setTitle("");
        TextView activityTitle = findViewById(R.id.activity_main_toolbar_title);
        activityTitle.setMaxLines(1);
        activityTitle.setText(title);
    }

    // region User Interface

    private void initUi() {

        // Kept as a field, while the fragments themselves are added to it by id.
        mFragmentContainer = findViewById(R.id.fragment_container);

        mLayout =  findViewById(R.id.activity_camera_stream_frame_layout);

        // Fullscreen mode for Streams
        DeviceUtil.setWindowUiMode(this, mLayout, DeviceUtil.WindowUiMode.FULLSCREEN_STANDARD, true);
        // The frame layout's height is adjusted for the transparent navigation bar, passing
        // MainController's getHasSoftwareKeyboard flag.
        DeviceUtil.adjustViewgroupHeightForTransparentNavBar(this, mLayout,
                MainController.Companion.getInstance().getHasSoftwareKeyboard());
    }

    // endregion
}
