/*
 * Landing screen that shows alerts and cameras as two tabbed pages, or a placeholder with setup
 * buttons when there is no gateway and no profile info. onCreate builds the UI through commonInit,
 * initUi and configureUi, using listeners made by the configure* factory methods. It then handles
 * a push-notification launch at most once per intent, guarded by consumedIntent, which is saved
 * across recreation. Whenever a page becomes visible, through onResume or the page change
 * listener, onFragmentResume asks MainController to reload that page's data and resets its views.
 * EventBus handlers at the end either request reloads or pass loaded data to the fragments, which
 * are found by their pager tag rather than held as fields.
 */
package com.obtetra.acc_mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.FcmMessagingService;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.NonSwipeableViewPager;
import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.events.notification.AlertListUpdateEvent;
import com.obtetra.acc_mobile.data.events.notification.CameraListUpdateEvent;
import com.obtetra.acc_mobile.data.events.notification.GatewayRemoveEvent;
import com.obtetra.acc_mobile.data.events.query.AlertsLoadedEvent;
import com.obtetra.acc_mobile.data.events.query.CamerasLoadedEvent;
import com.obtetra.acc_mobile.fragments.AlarmListFragment;
import com.obtetra.acc_mobile.fragments.CameraListFragment;
import com.obtetra.acc_mobile.utils.LogUtils;
import com.obtetra.acc_mobile.utils.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * MainActivity activity (Landing Home page)
 * </p>
 * We have 2 primary views to switch between show cameras/alerts lists
 **/

public class MainActivity extends RootActivity {

    /**
     * Created in commonInit, so any code that logs, including fcmHandleNotification and the
     * adapter, must run after commonInit.
     */
    private LogUtils mLogger;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // UI
    private Button mConfigBlueButton;
    private TextView mConfigGatewayButton;
    private LinearLayout mNoGatewayPlaceholder;
    private NonSwipeableViewPager mViewPager;
    private TabLayout mTabLayout;

    /**
     * True once the launch intent's notification extras have been acted on; kept in the saved
     * state so a recreated activity, for example after rotation, does not open the same alert or
     * live video again.
     */
    private boolean consumedIntent;

    private ViewPager.OnPageChangeListener mPageChangeListener;

    /**
     * Bundle key under which consumedIntent is saved and read back.
     */
    private final String STATE_CONSUMED_INTENT = "STATE_CONSUMED_INTENT";

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLogo();
        // One time initialization
        commonInit();
        // The flag must be restored before fcmHandleNotification runs below, or a recreated
        // activity would treat the old launch intent as new.
        if(savedInstanceState != null) {
            consumedIntent = savedInstanceState.getBoolean(STATE_CONSUMED_INTENT);
        }
        FcmMessagingService.clearPushNotification();
        // Needs mLogger, which commonInit has already set.
        fcmHandleNotification();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)  {
        outState.putBoolean(STATE_CONSUMED_INTENT, consumedIntent);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Android calls this after onCreate, so it reads back the same value onCreate already
        // restored.
        consumedIntent = savedInstanceState.getBoolean(STATE_CONSUMED_INTENT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getMDrawerList().setItemChecked(0, true);
        // Runs on every resume, so the placeholder appears or disappears as soon as gateways or
        // the profile change in another screen.
        configureEmptyStateVisibility();
        // Refreshes the page that is showing when the user comes back; on first launch the
        // fragments may not be attached yet, and onFragmentResume then only logs a warning.
        onFragmentResume(mViewPager.getCurrentItem());
    }

    /**
     * Set up the view pager adapter.
     * @return a new ViewPagerAdapter
     */

    public ViewPagerAdapter configureViewPagerAdapter() {
        return new ViewPagerAdapter(getSupportFragmentManager());
    }

    /**
     * <pre>
     * Input :
     * Output:  a ViewPager.OnPageChangeListener
     * Details: Resumes the fragment of the shown page once the pager is idle
     * </pre>
     */
    public ViewPager.OnPageChangeListener configureOnPageChangeListener() {

        // The listener resumes the first selected page at once; after that it waits for the pager
        // to become idle so data is reloaded only when a page has settled. Example: on the first
        // tap on the cameras tab, onPageSelected(1) finds position -1 and resumes page 1
        // immediately. It then stores 1, and any later idle state also resumes page 1.
        return new ViewPager.OnPageChangeListener() {

            // Last selected page index, or -1 before any selection; the idle callback does nothing
            // while it is -1.
            private int position = -1;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                if(this.position == -1) {
                    onFragmentResume(position);
                }
                this.position = position;
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                if (-1 != position && ViewPager.SCROLL_STATE_IDLE == state) {
                    onFragmentResume(position);
                }
            }
        };
    }

    /**
     * Get The AlarmListFragment
      */

    public AlarmListFragment getAlarmListFragment() {
        // FragmentPagerAdapter tags the fragments it adds, so rebuilding that tag finds the alerts
        // fragment. The result is null until the adapter has created the fragment.
        return (AlarmListFragment) getSupportFragmentManager().findFragmentByTag(makeFragmentName(mViewPager.getId(), ViewPagerAdapter.FRAGMENT_ALERTLIST));
    }

    /**
     * Get The CameraListFragment
     */
    public CameraListFragment getCameraListFragment() {
        return (CameraListFragment) getSupportFragmentManager().findFragmentByTag(makeFragmentName(mViewPager.getId(), ViewPagerAdapter.FRAGMENT_CAMERALIST));
    }

    /**
     * Forwards the completion flag to the camera list fragment found by its pager tag.
     */
    public void updateCameraListCompeleted(boolean showHint) {
        getCameraListFragment().onUpdateCameraListCompleted(showHint);
    }

    /**
     * Forwards the empty flag to the alerts fragment found by its pager tag.
     */
    public void updateAlarmListCompleted(boolean empty) {
        getAlarmListFragment().onUpdateAlarmListCompleted(empty);
    }

    /**
     * <pre>
     * Input :
     * Output: true if Google Play services are available
     * Details:
     * </pre>
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                mLogger.info("This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void setLogo() {
        // The logo view is not part of this class's own layout fields; it is simply made visible
        // once at creation.
        ImageView img = findViewById(R.id.logo);
        img.setVisibility(View.VISIBLE);
    }

    /**
     * <pre>
     * Input :
     * Output:
     * Details: One time initialization of the activity
     * </pre>
     */

    private void commonInit(){

        // The logger is created first because the later steps of onCreate log through it.
        mLogger = LogUtils.getLogger(this.getClass());
        // Init the user interface
        initUi();
        // Associate each component to his action based on the configuration of the activity
        configureUi(configureViewPagerAdapter(),configureOnPageChangeListener(),configureOnTabSelectedListener(),configureAddGatewayButtonListener(),configureLoginToBlueListener());
    }

    /**
     * <pre>
     * Input :
     * Output:
     * Details: Init the component of the user interface
     * </pre>
     */

    private void initUi() {

        mNoGatewayPlaceholder = (LinearLayout) findViewById(R.id.no_gateway_id);
        mConfigGatewayButton = (TextView) findViewById(R.id.activity_home_configure_gateway_button);
        mConfigBlueButton = (Button) findViewById(R.id.activity_home_configure_blue_button);
        mViewPager = (NonSwipeableViewPager) findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
    }

        /**
         * <pre>
         * Input : view pager adapter, onPageChangeListener, onTabSelectedListener,listenerToClick
         * Output:
         * Details: Associate each component to his action based on the configuration of the activity
         * </pre>
         */

    public void configureUi(ViewPagerAdapter viewPagerAdapter, ViewPager.OnPageChangeListener onPageChangeListener , TabLayout.OnTabSelectedListener onTabSelectedListener, View.OnClickListener listenerToClickJoinGateway, View.OnClickListener listenerToSigninToBlue){

        // The listener is kept in a field as well as being registered on the pager.
        mPageChangeListener = onPageChangeListener;
        //Init the viewPager
        mViewPager.setAdapter(viewPagerAdapter);

        mViewPager.addOnPageChangeListener(onPageChangeListener);
        // With only two pages, a limit of 2 keeps both fragments alive, so the tag lookups keep
        // finding them while the other page is showing.
        mViewPager.setOffscreenPageLimit(ViewPagerAdapter.FRAGMENT_COUNT);

        //Init the Tab bar
        mTabLayout.setupWithViewPager(mViewPager);
        // Tabs are built from the adapter in page order, so a tab position is also a page index (0
        // alerts, 1 cameras).
        mTabLayout.addOnTabSelectedListener(onTabSelectedListener);
        // A null colour turns off the tab ripple.
        mTabLayout.setTabRippleColor(null);

        //Set listener on clickable items
        mConfigGatewayButton.setOnClickListener(listenerToClickJoinGateway);
        mConfigBlueButton.setOnClickListener(listenerToSigninToBlue);
        //Reset some ui value
        mNoGatewayPlaceholder.setVisibility(View.INVISIBLE);
    }

    private void configureEmptyStateVisibility() {

        // The placeholder is shown only when both conditions hold: no gateways and no profile
        // info. Either a gateway or a signed-in profile is enough to show the tabs and pager.
        if(MainController.Companion.getInstance().getAllGatewayCount() == 0 && MainController.Companion.getInstance().getBlueProfile().getProfileInfo() == null) {
            // Show mNoGateway VIEW
            mNoGatewayPlaceholder.setVisibility(View.VISIBLE);
            // Hide TAB LAYOUT
            mTabLayout.setVisibility(View.GONE);
            // Hide VIEW PAGER VIEW
            mViewPager.setVisibility(View.GONE);
        } else {
            mNoGatewayPlaceholder.setVisibility(View.GONE);
            // Show TAB LAYOUT
            mTabLayout.setVisibility(View.VISIBLE);
            // Show VIEW PAGER VIEW
            mViewPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Page 1 reloads cameras. Any other index, including 0, is treated as the alerts page. Each
     * fragment is looked up again because it may be missing, in which case only a warning is
     * logged. The list contents are filled separately by the loaded-event handlers below.
     */
    private void onFragmentResume(int position) {
        if (ViewPagerAdapter.FRAGMENT_CAMERALIST == position) {
            CameraListFragment cameraListFragment = getCameraListFragment();
            if (cameraListFragment != null) {
                getAllCameras();
                cameraListFragment.resetViews();
            } else {
                mLogger.warn("CameraListFragment is null");
            }
        } else {
            AlarmListFragment alarmListFragment = getAlarmListFragment();
            if (alarmListFragment != null) {
                // Leaving the cameras page hides its soft keyboard before the alerts page is
                // refreshed.
                CameraListFragment cameraListFragment = getCameraListFragment();
                if(cameraListFragment != null) {
                    cameraListFragment.dismissKeyboard();
                }
                getAllAlerts();
                alarmListFragment.resetViews();
            } else {
                mLogger.warn("AlarmListFragment is null");
            }

            // Tells the camera fragment it is no longer on screen, even when the alerts fragment
            // was missing.
            if (getCameraListFragment() != null) {
                getCameraListFragment().handleViewHidden();
            }
        }
    }

    private String makeFragmentName(int viewId, int index) {
        // Rebuilds the tag FragmentPagerAdapter gives its pages. Example: pager id 42 and index 1
        // give "android:switcher:42:1".
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * <pre>
     * Input :
     * Output:  a View.OnClickListener on AddGateway
     * Details: build a viewOnClickListener to intent to go the setting page
     * </pre>
     */

    private View.OnClickListener configureAddGatewayButtonListener() {

        return view -> {
            // The two flags bring an existing settings screen forward instead of stacking another
            // copy.
            Intent intent = new Intent(MainActivity.this.getBaseContext(), SettingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        };
    }

    /**
     * Opens the profile screen when profile info exists. Otherwise it starts Settings without
     * animation and then the sign-in screen on top of it, so pressing back from sign-in returns to
     * Settings rather than to this screen.
     */
    private View.OnClickListener configureLoginToBlueListener() {
        return view -> {
            // Check if we are logged on blue ot not
            if(MainController.Companion.getInstance().getBlueProfile().getProfileInfo() != null)
            {
                // PUSH BLUE SEE PROFILE
                Intent intent = new Intent(MainActivity.this.getBaseContext(), BlueProfileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else {
                // PUSH SETTING
                Intent intent = new Intent(MainActivity.this.getBaseContext(), SettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);

                // PUSH SIGN IN TO BLUE
                Intent intent2 = new Intent(MainActivity.this.getBaseContext(), SignInToBlueUsernameActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent2);
            }

        };
    }

     /**
     * <pre>
     * Input :
     * Output:
     * Details: Build OnTabSelectedListener
     * </pre>
     */

    private TabLayout.OnTabSelectedListener configureOnTabSelectedListener() {
        return new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Keeps the pager in step with a tapped tab; the tab index equals the page index.
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        };
    }

    /**
     * Reacts only to a fresh launch. The intent must carry FLAG_ACTIVITY_NEW_TASK, must not come
     * from the recent-apps history and must not have been consumed already, which is what the
     * compound condition below reduces to. It collects the known notification keys from the
     * extras, then opens either the alert detail or a live video. Any other "type" leaves INVALID,
     * and nothing is opened.
     */
    private void fcmHandleNotification() {
        FcmMessagingService.FcmNotificationType notificationType = FcmMessagingService.FcmNotificationType.INVALID;

        boolean launchFlagNewTask = false;
        boolean launchFlagFromHistory = false;

        // Check for push notification, we will intercept the re-launch of the app from push notification
        Intent currentIntent = getIntent();
        if( currentIntent != null ) {
            launchFlagNewTask = (currentIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 ? true : false;
            launchFlagFromHistory = (currentIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY ) != 0 ? true : false;
        }
        String alertId = null;
        String deviceId = null;
        String deviceName = null;
        String alertName = null;
        String siteId = null;

        // consumedIntent is set before the extras are read, so even an intent without usable
        // extras is handled only once.
        if( (launchFlagNewTask || launchFlagFromHistory) && !launchFlagFromHistory && !consumedIntent ) {
            consumedIntent = true;
            // app was launched from FCM notification
            // Check if the intent has any extra(s)
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // Something was passed with the intent
                // Read the notification fields from the extra(s)
                for (String key : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(key);
                    mLogger.debug("Firebase Key: " + key + " Value: " + value);
                    // Type values are compared without case, so "Alarms" and "ALARMS" both map to
                    // ALERT.
                    if (key.equals("type")) {
                        String type = getIntent().getExtras().getString(key);
                        // process Alarm Notification
                        if (type.equalsIgnoreCase("alarms")) {
                            notificationType = FcmMessagingService.FcmNotificationType.ALERT;
                        }
                        // Process Intercom Notification
                        else if (type.equalsIgnoreCase("intercom")) {
                            notificationType = FcmMessagingService.FcmNotificationType.INTERCOM;
                        }
                    } else if (key.equals("name")) {
                        // Keys other than the six listed are only logged. The name and id are used
                        // only by the alert branch, the device fields only by the intercom branch,
                        // and site_id by both.
                        alertName = getIntent().getExtras().getString(key);
                    } else if (key.equals("id")) {
                        alertId = getIntent().getExtras().getString(key);
                    } else if (key.equals("site_id")) {
                        siteId = getIntent().getExtras().getString(key);
                    } else if (key.equals("device_name")) {
                        deviceName = getIntent().getExtras().getString(key);
                    } else if (key.equals("device_id")) {
                        deviceId = getIntent().getExtras().getString(key);
                    }
                }

                // Process alarm notification
                if (FcmMessagingService.FcmNotificationType.ALERT == notificationType) {
                    Intent alertDetailIntent = new Intent(MainActivity.this.getBaseContext(), AlertDetailActivity.class);
                    // CLEAR_TOP removes any activities above an existing alert detail screen
                    // rather than stacking them.
                    alertDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    alertDetailIntent.putExtra("alert_name", alertName);
                    alertDetailIntent.putExtra("alert_id", alertId);
                    alertDetailIntent.putExtra("site_id", siteId);
                    // Marks the detail screen as opened from a notification rather than from the
                    // list.
                    alertDetailIntent.putExtra("from_notification", true);
                    startActivity(alertDetailIntent);
                }
                // Process Intercom notification
                else if (FcmMessagingService.FcmNotificationType.INTERCOM == notificationType) {
                    // The static launch type is set before the live video starts, so code reading
                    // it sees the intercom launch.
                    FcmMessagingService.appLaunchedByPNType = FcmMessagingService.FcmNotificationType.INTERCOM;
                    Util.startLiveVideoWithPushNotification(this, deviceName, deviceId, siteId, Constant.LIVE_STREAM_INTENT.PUSH_NOTIFICATION, notificationType);
                }
            }
        }
    }

    private void getAllCameras() {
        // Only asks MainController to load; the camera list itself is updated by the
        // CamerasLoadedEvent handler below.
        MainController.Companion.getInstance().getAllCameras();
    }

    private void getAllAlerts() {
        MainController.Companion.getInstance().getAllAlerts();
    }


        /**
         * Adapter for the viewPager: alerts list and cameras list pages.
         */

    public class ViewPagerAdapter extends FragmentPagerAdapter {

        public static final int FRAGMENT_ALERTLIST = 0;
        public static final int FRAGMENT_CAMERALIST = 1;
        /**
         * Also used as the pager's offscreen page limit in configureUi.
         */
        public static final int FRAGMENT_COUNT = 2;

        /**
         * get FragmentManager
         */

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * get Views with the page number
         */

        @Override
        public Fragment getItem(int position) {
            // The pager calls this only when no fragment with the page's tag exists yet, so each
            // page gets one new fragment per fragment manager.
            if (position == FRAGMENT_ALERTLIST) {
                return AlarmListFragment.newInstance();
            }
            else if (FRAGMENT_CAMERALIST == position) {
                return CameraListFragment.newInstance();
            }

            mLogger.error("ViewPagerAdapter: Invalid page index");
            return null;
        }

        /**
         * get the real title based on the number position*/
        @Override
        public CharSequence getPageTitle(int position) {
            if (position == FRAGMENT_ALERTLIST) {
                return getResources().getString(R.string.title_fragment_alerts);
            }
            else if (FRAGMENT_CAMERALIST == position) {
                return getResources().getString(R.string.title_fragment_cameras);
            }

            // Any index other than 0 or 1 gets the default title.
            return getResources().getString(R.string.title_fragment_default);
        }

        /**
         * @return the number of pages to display (2)
         */

        @Override
        public int getCount() {
            return FRAGMENT_COUNT;
        }
    }

    /**
     * BACKGROUND mode runs the handler off the main thread when the event is posted from it, and
     * otherwise on the posting thread. The fragment is looked up at event time and may be absent.
     */
    @Subscribe (threadMode = ThreadMode.BACKGROUND)
    public void onEvent(CamerasLoadedEvent event){
        CameraListFragment cameraListFragment = getCameraListFragment();
        if (cameraListFragment != null) {
            cameraListFragment.updateList();
        } else {
            mLogger.warn("CamerasLoadedEvent received but unable to update camera list: CameraListFragment is null");
        }
    }

    @Subscribe (threadMode = ThreadMode.BACKGROUND)
    public void onEvent(AlertsLoadedEvent event){
        AlarmListFragment alarmListFragment = getAlarmListFragment();
        if (alarmListFragment != null) {
            // The loaded alerts travel in the event and are handed straight to the fragment. The
            // camera handler above passes nothing, so its fragment reloads its own data.
            alarmListFragment.updateList(event.getAlerts());
        } else {
            mLogger.warn("AlertsLoadedEvent received but unable to update alert list: AlertListFragment is null");
        }
    }

    @Subscribe (threadMode = ThreadMode.BACKGROUND)
    public void onEvent(CameraListUpdateEvent event){
        // A change notice only triggers a reload. The matching loaded event then updates the
        // fragment.
        getAllCameras();
    }

    @Subscribe (threadMode = ThreadMode.BACKGROUND)
    public void onEvent(AlertListUpdateEvent event){
        getAllAlerts();
    }

    @Subscribe (threadMode = ThreadMode.BACKGROUND)
    public void onEvent(GatewayRemoveEvent event) {
        // Removing a gateway can change both cameras and alerts, so both are requested again.
        getAllCameras();
        getAllAlerts();
    }

}
