/*
 * Shows one alarm's detail screen: a status label, acknowledge, assign and purge buttons, and a
 * pager of history entries, each rendered by AlertDetailFragment with its own timestamp.
 * commonInit turns the intent extras into mGidAlarm, wires the views and, unless opened from a
 * notification for an unauthenticated site, asks MainController for the alarm's history. Results
 * are posted to the UI thread, reversed and handed to the inner pager adapter. Button taps call
 * MainController.alertUpdate with an integer code, then updateAlertStatus re-reads the alarm to
 * set the buttons and label. AlertUpdateEvent events for the same alarm trigger the same refresh.
 */
package com.obtetra.acc_mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.dialog.DialogFactory;
import com.obtetra.acc_mobile.commons.dialog.DialogFragmentConfirmation;
import com.obtetra.acc_mobile.data.events.notification.AlertUpdateEvent;
import com.obtetra.acc_mobile.data.gid.GidAlarm;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Alarm;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.fragments.AlertDetailFragment;
import com.obtetra.acc_mobile.models.response.AlertHistory;
import com.obtetra.acc_mobile.utils.DeviceUtil;
import com.obtetra.acc_mobile.utils.LogUtils;
import com.obtetra.acc_mobile.utils.Util;
import com.rd.PageIndicatorView;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Extends BaseActivity, whose contentContainer receives this screen's layout in onCreate and whose
 * back handling is reached through super.onBackPressed.
 */
public class AlertDetailActivity extends BaseActivity {
    /**
     * Intent extra keys read in configureGidAlarm; both ids must be present to build the real
     * alarm identifier.
     */
    public static final String KEY_ALERT_ID = "alert_id";
    public static final String KEY_SITE_ID = "site_id";

    /**
     * KEY_ALERT_NAME supplies the title text; KEY_FROM_NOTIFICATION is a boolean defaulting to
     * false that changes back navigation, the initial history load and event handling.
     */
    public static final String KEY_ALERT_NAME = "alert_name";
    public static final String KEY_FROM_NOTIFICATION = "from_notification";

    /**
     * Suffixes appended to "DIALOG_FRAGMENT_CONFIRMATION" to form fragment tags, so the show
     * methods can find a dialog already attached and not open a second copy.
     */
    private static final String GRANT_DENY_DIALOG_TAG = "GrantDenyDialog";
    private static final String GRANT_DENY_DIALOG_ACK_NOT_SUPPORTED_TAG = "GrantDenyACKNotSupportedDialog";

    /**
     * enableButton and disableButton set these alphas together with the enabled flag; the text
     * labels under the buttons get the same alphas set by hand.
     */
    private static final float ALPHA_BUTTON_ENABLE = 1.0f;
    private static final float ALPHA_BUTTON_DISABLE = 0.5f;

    /**
     * Both are created in commonInit before configureViewPager uses them; updateFragmentAdapter
     * also invokes the listener directly.
     */
    private AlertDetailFragmentPagerAdapter mFragmentStatePagerAdapter;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    private ViewGroup mLayout;
    private ViewPager mViewPager;
    private TextView mStatus;
    private TextView mTimestamp;
    private PageIndicatorView mPageIndicator;

    private ImageButton mAcknowledgeButton;
    private ImageButton mAssignedButton;
    private ImageButton mPurgedButton;
    private ImageButton mLeftNavigationButton;
    private ImageButton mRightNavigationButton;
    private TextView mAckButtonLabel;
    private TextView mAssignButtonLabel;
    private TextView mPurgeButtonLabel;

    private ProgressBar mProgressBar;
    private RelativeLayout mErrorState;
    /**
     * Cached from the alarm info on each updateAlertStatus; it picks the alertUpdate code in the
     * assign handler and the assign or unassign wording.
     */
    private boolean isAssignedToCurrentUser = false;
    /**
     * Set from the intent inside configureGidAlarm, before commonInit reads it for the
     * authentication check.
     */
    private boolean isFromNotification = false;
    private LogUtils mLogger;
    /**
     * Identifies the alarm shown here; every MainController lookup and update uses it, and onEvent
     * compares incoming events against it.
     */
    private GidAlarm mGidAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes into the base class container, so every findViewById in commonInit has
        // to run after this inflate.
        LayoutInflater.from(this)
        .inflate(R.layout.activity_alert_detail, contentContainer);

        commonInit();
    }

    @Override
    public void onBackPressed() {
        // Routed through handleBackPressed so the system back key and the toolbar arrow behave the
        // same.
        handleBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes buttons and status label from the controller's current alarm each time the
        // screen comes to the front; onCreate leaves this first refresh to onResume.
        updateAlertStatus();
    }

    private void commonInit() {
        // The logger is created first because configureGidAlarm may warn through it.
        mLogger = LogUtils.getLogger(this.getClass());

        Intent intent = getIntent();
        // This call also sets isFromNotification, which the authentication check further down
        // depends on.
        mGidAlarm = configureGidAlarm(intent);
        setActivityTitle(intent.getStringExtra(KEY_ALERT_NAME));

        // The adapter starts with an empty list, so the pager has no pages until history arrives.
        mFragmentStatePagerAdapter = new AlertDetailFragmentPagerAdapter(getSupportFragmentManager(), new ArrayList<>());
        mOnPageChangeListener = configureOnPageChangeListener();

        mLayout = findViewById(R.id.activity_alert_detail_frame_layout);
        mViewPager = findViewById(R.id.activity_alert_detail_recycler_view_container);
        mStatus = findViewById(R.id.activity_alert_detail_status);
        mTimestamp = findViewById(R.id.activity_alert_detail_timestamp);
        mPageIndicator = findViewById(R.id.activity_alert_detail_page_indicator);
        mAcknowledgeButton = findViewById(R.id.activity_alert_detail_ack_button);
        mAssignedButton = findViewById(R.id.activity_alert_detail_assign_button);
        mPurgedButton = findViewById(R.id.activity_alert_detail_purge_button);
        mLeftNavigationButton = findViewById(R.id.activity_alert_detail_left_pagination);
        mRightNavigationButton = findViewById(R.id.activity_alert_detail_right_pagination);
        mAssignButtonLabel = findViewById(R.id.activity_alert_detail_assign_button_textview);
        mAckButtonLabel = findViewById(R.id.activity_alert_detail_ack_button_textview);
        mPurgeButtonLabel = findViewById(R.id.activity_alert_detail_purge_button_textview);
        mProgressBar = findViewById(R.id.activity_alert_detail_loading_hud);
        mErrorState = findViewById(R.id.activity_alert_detail_error_state);

        DeviceUtil.setWindowUiMode(this, mLayout, DeviceUtil.WindowUiMode.FULLSCREEN_STANDARD, false);
        DeviceUtil.adjustViewgroupHeightForTransparentNavBar(this, mLayout, MainController.Companion.getInstance().getHasSoftwareKeyboard());

        // Order matters: the indicator is bound to mViewPager, which needs its adapter attached
        // first.
        configureViewPager(mViewPager);
        configureViewPagerIndicator(mPageIndicator);
        configureButtonListener();
        configureToolBar();

        // The site is looked up by the alarm's server id; a missing site counts as not
        // authenticated.
        GidSite gidSite = new GidSite(mGidAlarm.getServerGid());
        Site site = MainController.Companion.getInstance().getSite(gidSite);
        boolean isAuthenticated = false;
        if (site != null) {
            Site.SiteStatus siteStatus = site.getStatus();
            if(Site.SiteStatus.AUTHENTICATED == siteStatus || Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == siteStatus){
                isAuthenticated = true;
            }
        }

        //If the view arrives from a notification and the site isn't authenticated yet, skip the REST call until a session is granted.
        if(!isFromNotification || isAuthenticated){
            // When skipped here, history is loaded later by onEvent, which calls
            // configureAlarmHistory whenever isFromNotification is true.
            configureAlarmHistory();
        }
    }

    private void configureToolBar() {
        Toolbar actionToolbar = (Toolbar)findViewById(R.id.toolbar);

        setSupportActionBar(actionToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        if (actionToolbar != null) {
            // The toolbar's up arrow takes the same path as the system back key.
            actionToolbar.setNavigationOnClickListener((v) -> {
                handleBackPressed();
            });
        }
    }

    private void handleBackPressed() {
        // If a MainActivity instance is already in the task, FLAG_ACTIVITY_CLEAR_TOP removes the
        // activities above it, this one included; otherwise a new MainActivity is started.
        if (isFromNotification) {
            Intent mainActivity = new Intent(this, MainActivity.class);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(mainActivity);
        } else {
            // Calls the superclass directly, because this class's own onBackPressed would lead
            // straight back into this method.
            super.onBackPressed();
        }
    }

    private GidAlarm configureGidAlarm(Intent intent) {
        GidAlarm alarm;
        String alertId = intent.getStringExtra(KEY_ALERT_ID);
        String serverId = intent.getStringExtra(KEY_SITE_ID);
        isFromNotification = intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);

        // Both ids must be non-null to build the real identifier; otherwise a warning is logged
        // and an identifier made from empty strings is returned, so mGidAlarm is never null.
        if (alertId != null && serverId != null ) {
            GidSite gidSite = new GidSite(serverId);
            alarm = new GidAlarm(gidSite, alertId);
        } else {
            mLogger.warn("Alarm id or Site id is null");
            alarm = new GidAlarm(new GidSite(""), "");
        }

        return alarm;
    }

    public void configureViewPager(ViewPager viewPager) {
        viewPager.setAdapter(mFragmentStatePagerAdapter);
        viewPager.addOnPageChangeListener(mOnPageChangeListener);
    }

    public void configureViewPagerIndicator(PageIndicatorView indicator) {
        indicator.setViewPager(mViewPager);
        indicator.setRadius(getResources().getDimension(R.dimen.fragment_alert_detail_page_indicator_radius));
        indicator.setPadding(getResources().getDimension(R.dimen.fragment_alert_detail_page_indicator_padding));
        indicator.setUnselectedColor(getResources().getColor(R.color.alert_detail_page_indicator_unselected_gray));
        indicator.setSelectedColor(getResources().getColor(R.color.alert_detail_page_indicator_selected_gray));
        // updateAlertSnapshotUI also sets the indicator count explicitly whenever history arrives.
        indicator.setDynamicCount(true);
    }

    private ViewPager.OnPageChangeListener configureOnPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {

            // Both animations are loaded once, when the listener is built, and reused on every
            // drag.
            private Animation fadeinAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein_textview);
            private Animation fadeoutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout_textview);

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swipes, arrow taps and the direct call in updateFragmentAdapter all end here,
                // keeping the indicator, arrows and timestamp in sync.
                onFragmentResume(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The timestamp fades out when a drag starts and fades back in once the pager
                // settles; the idle state leaves it unchanged.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    setAnimation(mTimestamp, fadeoutAnimation);
                } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    setAnimation(mTimestamp, fadeinAnimation);
                }
            }
        };
    }

    private void onFragmentResume(int position) {
        // getTimestamp returns the not-available text for an empty adapter, which covers the index
        // -1 passed after an empty update.
        String timestamp = mFragmentStatePagerAdapter.getTimestamp(position);

        updatePageIndicator(position);
        updateNavigationButtons();
        updateTimeStamp(timestamp);
    }

    public void setActivityTitle(String title) {
        // The framework title is cleared so the toolbar shows only the custom page_title view.
        setTitle("");
        ((TextView)(findViewById(R.id.page_title))).setText(title);
    }

    private void configureButtonListener() {
        mAcknowledgeButton.setOnClickListener(view -> {
            mLogger.info("Ack button clicked");

            // The alarm is re-read at click time, and its current type chooses the acknowledge
            // path.
            Alarm alarm = MainController.Companion.getInstance().getAlarm(mGidAlarm);

            if (alarm != null) {
                Alarm.AlarmType type = alarm.getType();
                if (Alarm.AlarmType.NORMAL == type) {
                    handleAckNormalAlarm();
                } else if (Alarm.AlarmType.GRANTDENY == type){
                    handleAckGrantDenyAlarm();
                } else {
                    // Types other than NORMAL and GRANTDENY only get a toast, and the buttons stay
                    // as they were.
                    Toast.makeText(this, getString(R.string.alert_detail_ack_failed) + ": Unknown Alarm type",  Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(this, getString(R.string.alert_detail_ack_failed) + ": Alarm is null",  Toast.LENGTH_SHORT).show();
            }
        });

        mAssignedButton.setOnClickListener( view -> {
            mLogger.info("Assign button clicked");
            // Buttons are disabled before the request so repeated taps cannot send it twice; both
            // callbacks end in updateAlertStatus, which re-enables them according to the new
            // state.
            disableAllButtons();
            if (!isAssignedToCurrentUser) {
                // Code 0 is sent when the alarm is not assigned to the current user and code 1
                // when it is; each callback is posted with runOnUiThread because it touches views.
                MainController.Companion.getInstance().alertUpdate(mGidAlarm, 0, result ->{
                    runOnUiThread(() -> {
                        updateAlertStatus();
                    });
                },errorBundle ->{
                    runOnUiThread(() -> {
                        Toast.makeText(this, getString(R.string.alert_detail_assign_failed) + ": " + errorBundle.getErrorMessage(),  Toast.LENGTH_SHORT).show();
                        updateAlertStatus();
                    });
                });
            } else {
                MainController.Companion.getInstance().alertUpdate(mGidAlarm, 1,result ->{
                    runOnUiThread(() -> {
                        updateAlertStatus();
                    });
                },errorBundle ->{
                    runOnUiThread(() -> {
                        Toast.makeText(this, getString(R.string.alert_detail_unassign_failed) + ": " + errorBundle.getErrorMessage(),  Toast.LENGTH_SHORT).show();
                        updateAlertStatus();
                    });
                });
            }
        });

        mPurgedButton.setOnClickListener( view -> {
            mLogger.info("Purge button clicked");
            disableAllButtons();
            // Purge sends code 3 and follows the same disable-then-refresh pattern as assign.
            MainController.Companion.getInstance().alertUpdate(mGidAlarm, 3, result ->{
                runOnUiThread(() -> {
                    updateAlertStatus();
                });
            },errorBundle ->{
                runOnUiThread(() -> {
                    Toast.makeText(this, getString(R.string.alert_detail_purge_failed) + ": " + errorBundle.getErrorMessage(),  Toast.LENGTH_SHORT).show();
                    updateAlertStatus();
                });
            });
        });

        mLeftNavigationButton.setOnClickListener( view -> {
            // There is no bounds check here: updateNavigationButtons hides the arrows at either
            // end, and ViewPager clamps out-of-range positions.
            int curPos = mViewPager.getCurrentItem();
            int newPos = curPos - 1;

            mViewPager.setCurrentItem(newPos, true);
        });

        mRightNavigationButton.setOnClickListener( view -> {
            int curPos = mViewPager.getCurrentItem();
            int newPos = curPos + 1;

            mViewPager.setCurrentItem(newPos, true);
        });
    }

    private void handleAckNormalAlarm() {
        // Normal alarms are acknowledged directly with code 2; a failure shows the ack-failed
        // dialog and then re-reads the status.
        disableAllButtons();

        MainController.Companion.getInstance().alertUpdate(mGidAlarm, 2, result -> {
            runOnUiThread(() -> {
                updateAlertStatus();
            });
        }, errorBundle ->{
                runOnUiThread(() -> {
                   showAckFailedDialog();
                   updateAlertStatus();
                });
        });
    }

    private void handleAckGrantDenyAlarm() {
        // Grant/deny alarms fetch the entity names first; the hud stays up until a dialog is shown
        // or the error path dismisses it.
        showLoadingHud();
        MainController.Companion.getInstance().fetchEntities(mGidAlarm,(response)->{
            runOnUiThread(() ->{
                // An empty entity list leads to the ack-failed dialog instead of a grant/deny
                // choice.
                if(response.size()!=0) {
                    showGrantDenyDialog(response);
                }else{
                    showAckFailedDialog();
                }
            });
        },(e)->{
            // On failure the hud is hidden and the exception message is appended to the ack-failed
            // text.
            dismissLoadingHud();
            Toast.makeText(this, getString(R.string.alert_detail_ack_failed) + e.getLocalizedMessage(),  Toast.LENGTH_SHORT).show();
        });
    }
    private void showAckFailedDialog(){
        // Hides the hud first because this dialog can also end the grant/deny fetch path.
        dismissLoadingHud();
        DialogFragmentConfirmation confirmation = (DialogFragmentConfirmation) getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_CONFIRMATION" + GRANT_DENY_DIALOG_ACK_NOT_SUPPORTED_TAG);
        // Skipped when a dialog with this tag is already attached, so repeated failures show a
        // single dialog; its OK callback is empty.
        if (confirmation == null) {
            DialogFactory.getDialogFragmentConfirmation(
                    getString(R.string.alert_grant_or_deny_ack_error_title),
                    getString(R.string.alert_grant_or_deny_ack_error_content),
                    getString(R.string.dialog_response_ok),
                    (response)->{

                    }).show(getSupportFragmentManager(),("DIALOG_FRAGMENT_CONFIRMATION" + GRANT_DENY_DIALOG_ACK_NOT_SUPPORTED_TAG));
        }
    }

    private void showGrantDenyDialog(ArrayList<String> outputs){
        dismissLoadingHud();
        DialogFragmentConfirmation confirmation = (DialogFragmentConfirmation) getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_CONFIRMATION" + GRANT_DENY_DIALOG_TAG);

        if (confirmation == null) {
            String dialogTitle = getString(R.string.alert_grant_or_deny_dialog_title);
            // Output names from fetchEntities are joined into one string and inserted into the
            // dialog text.
            String devicesNames = Util.getFormattedDigitalOutputNames(outputs);
            String dialogContent = getString(R.string.alert_grant_or_deny_dialog_content, devicesNames);
            DialogFactory.getDialogFragmentConfirmation(
                    dialogTitle,
                    dialogContent,
                    getString(R.string.dialog_response_yes),
                    YesRunnable -> {
                        // Yes grants and acknowledges with code 4, No denies and acknowledges with
                        // code 5; both disable the buttons first.
                        disableAllButtons();
                        grantAndAckAlarm();
                    },
                    getString(R.string.dialog_response_no),
                    NoRunnable -> {
                        disableAllButtons();
                        denyAndAckAlarm();
                    }
            ).show(getSupportFragmentManager(), ("DIALOG_FRAGMENT_CONFIRMATION" + GRANT_DENY_DIALOG_TAG));
        }
    }

    private void grantAndAckAlarm() {
        // Result handling matches handleAckNormalAlarm: success re-reads the status, and failure
        // shows the ack-failed dialog and then re-reads it.
        MainController.Companion.getInstance().alertUpdate(mGidAlarm, 4, result -> {
            runOnUiThread(() -> {
                updateAlertStatus();
            });
        }, errorBundle ->{
            runOnUiThread(() -> {
                showAckFailedDialog();
                updateAlertStatus();
            });
        });
    }

    private void denyAndAckAlarm() {
        // Same flow as grantAndAckAlarm, but sends code 5.
        MainController.Companion.getInstance().alertUpdate(mGidAlarm, 5, result -> {
            runOnUiThread(() -> {
                updateAlertStatus();
            });
        }, errorBundle ->{
            runOnUiThread(() -> {
                showAckFailedDialog();
                updateAlertStatus();
            });
        });
    }

    private void updateAlertSnapshotUI(ArrayList<AlertHistory> data) {
        // Empty history shows the error state but passes true, so the status label and buttons
        // keep their alarm-based state.
        if (data.size() == 0){
           updateUiForEmptyState(true);

        } else {
            mErrorState.setVisibility(View.INVISIBLE);
            mPageIndicator.setCount(data.size());

            // The list is reversed in place before paging. For example, [A, B, C] becomes [C, B,
            // A], and updateFragmentAdapter opens index 2, so A shows first and left swipes move
            // toward C.
            Collections.reverse(data);
            updateFragmentAdapter(data);
            // Runs after the adapter update so the arrows use the new count and position.
            updateNavigationButtons();
        }

        dismissLoadingHud();
    }

    private void updateUiForEmptyState(boolean alertExist) {
        // When the alarm is gone, the label gets the not-available text and all buttons are
        // disabled; with alertExist true, only the history area changes.
        if (!alertExist) {
            String statusLabelText = getString(R.string.alert_detail_status_placeholder, this.getString(R.string.alert_detail_error_state_not_available));
            // The length is taken from the already formatted label, so the span starts at 0 and
            // styles the whole text, unlike updateStatusLabel.
            int placeholderStringLength = statusLabelText.length();
            SpannableString spannableString = new SpannableString(statusLabelText);
            spannableString.setSpan(new TextAppearanceSpan(this, R.style.AlertStatusAppearanceActive), spannableString.length() - placeholderStringLength, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            mStatus.setText(spannableString);
            disableAllButtons();
        }
        dismissLoadingHud();
        mTimestamp.setText(R.string.alert_detail_error_state_not_available);
        mErrorState.setVisibility(View.VISIBLE);
        mLeftNavigationButton.setVisibility(View.INVISIBLE);
        mRightNavigationButton.setVisibility(View.INVISIBLE);

    }

    private void updateAlertStatus() {
        Alarm alarm = MainController.Companion.getInstance().getAlarm(mGidAlarm);
        // A missing alarm also clears the pager with an empty list, besides showing the empty
        // state.
        if (alarm == null) {
            mLogger.warn("Alert no longer exist");
            updateUiForEmptyState(false);
            updateFragmentAdapter(new ArrayList<>());
        } else {
            // Cached before the action bar and label are updated, because both read it.
            isAssignedToCurrentUser = alarm.getAlarmInfo().isAssignedToCurrentUser();
            updateAlertActionBar(alarm);
            updateStatusLabel(alarm);
        }
    }
    private void showLoadingHud(){
        mProgressBar.setVisibility(View.VISIBLE);
    }
    private void dismissLoadingHud(){
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    private void updateFragmentAdapter(ArrayList<AlertHistory> data) {
        // Targets the last page: three entries give index 2, and an empty list gives -1.
        int lastIndex = data.size() - 1;
        mFragmentStatePagerAdapter.updateFragments(data);
        mViewPager.setCurrentItem(lastIndex, false);
        // Called directly because ViewPager fires onPageSelected only when the item changes, so a
        // reload that keeps the same index would otherwise leave the indicator, arrows and
        // timestamp stale.
        mOnPageChangeListener.onPageSelected(lastIndex);
    }

    private void getAlertHistory(Alarm alarm) {
        showLoadingHud();
        // The timestamp slot shows the loading text until history arrives or the request fails.
        updateTimeStamp(getString(R.string.alert_detail_loading_text));
        MainController.Companion.getInstance().getAlertHistory(alarm.getGidAlarm(), result -> {
            runOnUiThread(() -> {
                updateAlertSnapshotUI(result);
            });
        }, fail -> {
            runOnUiThread(() -> {
                // A failed fetch shows the same error state as empty history and leaves the
                // buttons alone.
                updateUiForEmptyState(true);
            });
        });
    }

    private void updateAlertActionBar(Alarm alarm) {
        if (alarm != null) {
            Alarm.AlarmStatus alarmStatus = alarm.getState();
            // ACKNOWLEDGED and ACKNOWLEDGED_AUTOMATIC share one button state; PURGED and any other
            // state disable everything.
            switch (alarmStatus) {
                case ACTIVE: {
                    configureButtonStateAlertActive();
                    break;
                }
                case ACKNOWLEDGED: {
                    configureButtonStateAlertAck();
                    break;
                }
                case ACKNOWLEDGED_AUTOMATIC: {
                    configureButtonStateAlertAck();
                    break;
                }
                case ASSIGNED: {
                    configureButtonStateAlertAssign();
                    break;
                }
                case PURGED: {
                    disableAllButtons();
                    break;
                }
                default: {
                    disableAllButtons();
                    break;
                }

            }
        } else {
            disableAllButtons();
        }
    }

    /**
     * Active: acknowledge and assign are allowed, purge is blocked, and the assign label reads
     * assign.
     */
    private void configureButtonStateAlertActive() {
        enableButton(mAcknowledgeButton);
        enableButton(mAssignedButton);
        disableButton(mPurgedButton);
        mAckButtonLabel.setAlpha(ALPHA_BUTTON_ENABLE);
        mAssignButtonLabel.setAlpha(ALPHA_BUTTON_ENABLE);
        mPurgeButtonLabel.setAlpha(ALPHA_BUTTON_DISABLE);
        mAssignButtonLabel.setText(getString(R.string.alert_action_button_assign));
    }

    /**
     * Acknowledged: only purge is allowed, and the assign label is reset to assign.
     */
    private void configureButtonStateAlertAck() {
        String assignButtontext = getString(R.string.alert_action_button_assign);

        disableButton(mAcknowledgeButton);
        disableButton(mAssignedButton);
        enableButton(mPurgedButton);
        mAckButtonLabel.setAlpha(ALPHA_BUTTON_DISABLE);
        mAssignButtonLabel.setAlpha(ALPHA_BUTTON_DISABLE);
        mPurgeButtonLabel.setAlpha(ALPHA_BUTTON_ENABLE);
        mAssignButtonLabel.setText(assignButtontext);
    }

    /**
     * Assigned: same enablement as active, but the label reads unassign when the current user
     * holds the alarm, matching the code 1 branch in the click handler.
     */
    private void configureButtonStateAlertAssign() {
        String assignButtontext = "";
        if (isAssignedToCurrentUser) {
            assignButtontext = getString(R.string.alert_action_button_unassign);
        } else {
            assignButtontext = getString(R.string.alert_action_button_assign);
        }

        enableButton(mAcknowledgeButton);
        enableButton(mAssignedButton);
        disableButton(mPurgedButton);
        mAckButtonLabel.setAlpha(ALPHA_BUTTON_ENABLE);
        mAssignButtonLabel.setAlpha(ALPHA_BUTTON_ENABLE);
        mPurgeButtonLabel.setAlpha(ALPHA_BUTTON_DISABLE);
        mAssignButtonLabel.setText(assignButtontext);
    }

    private void configureAlarmHistory() {
        Alarm alarm = MainController.Companion.getInstance().getAlarm(mGidAlarm);

        if (alarm != null) {
            getAlertHistory(alarm);
        } else {
            updateUiForEmptyState(false);
            mLogger.warn("Alert no longer exist");
        }
    }

    private void disableAllButtons() {
        // The labels are dimmed separately because they are TextViews outside the ImageButtons.
        disableButton(mAcknowledgeButton);
        disableButton(mAssignedButton);
        disableButton(mPurgedButton);
        mAckButtonLabel.setAlpha(ALPHA_BUTTON_DISABLE);
        mAssignButtonLabel.setAlpha(ALPHA_BUTTON_DISABLE);
        mPurgeButtonLabel.setAlpha(ALPHA_BUTTON_DISABLE);
    }

    private void enableButton(ImageButton button) {
        button.setAlpha(ALPHA_BUTTON_ENABLE);
        button.setEnabled(true);
    }

    private void disableButton(ImageButton button) {
        button.setAlpha(ALPHA_BUTTON_DISABLE);
        button.setEnabled(false);
    }

    private void updateStatusLabel(Alarm alarm) {
        String statusLabelText = "";
        // The purged appearance is the default; the PURGED and unknown branches keep it.
        int appearance = R.style.AlertStatusAppearancePurged;

        Alarm.AlarmStatus alarmStatus = alarm.getState();
        switch (alarmStatus) {
            case ACTIVE: {
                statusLabelText = getString(R.string.alert_detail_alert_status_active);
                appearance = R.style.AlertStatusAppearanceActive;
                break;
            }
            case ACKNOWLEDGED: {
                statusLabelText = getString(R.string.alert_detail_alert_status_acked);
                appearance = R.style.AlertStatusAppearanceAck;
                break;
            }
            case ACKNOWLEDGED_AUTOMATIC: {
                statusLabelText = getString(R.string.alert_detail_alert_status_acked);
                appearance = R.style.AlertStatusAppearanceAck;
                break;
            }
            case ASSIGNED: {
                // The wording depends on the cached owner flag, but the appearance is the same
                // either way.
                if (isAssignedToCurrentUser) {
                    statusLabelText = getString(R.string.alert_detail_alert_status_assigned);
                } else {
                    statusLabelText = getString(R.string.alert_detail_alert_status_assigned_to_others);
                }
                appearance = R.style.AlertStatusAppearanceActive;
                break;
            }
            case PURGED: {
                statusLabelText = getString(R.string.alert_detail_alert_status_purged);
                break;
            }
            default:
                statusLabelText = getString(R.string.alert_detail_alert_status_unknown);
        }

        // Only the status word is styled: its length is taken before formatting, and the span
        // covers that many trailing characters, so the placeholder must end with the status. For
        // example, a 6-letter status in a 14-character label gets span 8 to 14.
        int placeholderStringLength = statusLabelText.length();
        statusLabelText = getString(R.string.alert_detail_status_placeholder, statusLabelText);

        SpannableString spannableString = new SpannableString(statusLabelText);
        spannableString.setSpan(new TextAppearanceSpan(this, appearance), spannableString.length() - placeholderStringLength, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mStatus.setText(spannableString);
    }

    private void updateNavigationButtons() {
        mLeftNavigationButton.setVisibility(View.VISIBLE);
        mRightNavigationButton.setVisibility(View.VISIBLE);

        int currentPosition = mViewPager.getCurrentItem();
        // With count 0, lastPosition is -1 and currentPosition 0, so only the isEmpty check hides
        // the right arrow; with one page, both arrows hide through the first and last checks.
        int lastPosition = mFragmentStatePagerAdapter.getCount() - 1;
        boolean isCurrentItemLast = false;
        boolean isCurrentItemFirst = false;
        boolean isEmpty = false;

        if (lastPosition == currentPosition) {
            isCurrentItemLast = true;
        }

        if (currentPosition == 0) {
            isCurrentItemFirst = true;
        }

        if (mFragmentStatePagerAdapter.getCount() == 0) {
            isEmpty = true;
        }

        if (isCurrentItemFirst) {
            mLeftNavigationButton.setVisibility(View.INVISIBLE);
        }

        if (isCurrentItemLast) {
            mRightNavigationButton.setVisibility(View.INVISIBLE);
        }

        if (isEmpty) {
            mLeftNavigationButton.setVisibility(View.INVISIBLE);
            mRightNavigationButton.setVisibility(View.INVISIBLE);
        }
    }

    private void updatePageIndicator(int currentPageNumber) {
        mPageIndicator.setSelection(currentPageNumber);
        // The accessibility text is 1-based: position 0 of three pages reads page 1 of 3.
        mStatus.setContentDescription("page " + String.valueOf(currentPageNumber + 1) + " of " +
                String.valueOf(mFragmentStatePagerAdapter.getCount()));
    }

    public void updateTimeStamp(String timestamp) {
        mTimestamp.setText(timestamp);
    }

    private void setAnimation(View viewToAnimate, Animation animation) {
        viewToAnimate.startAnimation(animation);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AlertUpdateEvent alertUpdateEvent) {
        GidAlarm gidalarm = alertUpdateEvent.getGidAlarm();
        // Events for other alarms are ignored; GidAlarm equality decides the match.
        if (gidalarm.equals(mGidAlarm)) {
            // History is reloaded when the screen was opened from a notification, where the first
            // load may have been skipped, or when no pages are loaded yet; the status is refreshed
            // on every matching event.
            if(isFromNotification || mFragmentStatePagerAdapter.mActivations.size() == 0){
                configureAlarmHistory();
            }
            updateAlertStatus();
        }
    }

    /**
     * AlertDetailFragmentPagerAdapter used to hold the fragments that display the snapshot
     * thumbnail and timestamp.
     *
     * We extend the FragmentStatePagerAdapter due to its implementation preserving only the
     * current fragment in memory. Upon updating the fragments the current fragment is replaced.
     *
     */
    public class AlertDetailFragmentPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Replaced as a whole by updateFragments; onEvent reads its size directly to tell whether
         * history has loaded.
         */
        private ArrayList<AlertHistory> mActivations;

        public AlertDetailFragmentPagerAdapter(FragmentManager fm, ArrayList<AlertHistory> activations) {
            super(fm);
            mActivations = activations;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged drop and rebuild all fragments, so a
            // new list always yields fresh pages.
            return POSITION_NONE;
        }

        public void updateFragments(ArrayList<AlertHistory> activations) {
            mActivations = activations;
            notifyDataSetChanged();
        }

        public String getTimestamp(int position) {
            String timestampString = "";
            // A null or empty list returns the not-available text without indexing; otherwise the
            // position must be in range.
            if (mActivations == null || mActivations.size() == 0){
                timestampString = getString(R.string.alert_detail_error_state_not_available);
            } else {
                AlertHistory activationTime = mActivations.get(position);
                timestampString = Util.getFormattedStringFromTimestamp(activationTime.getTime());
            }
            return timestampString;
        }

        @Override
        public Fragment getItem(int position) {
            AlertDetailFragment fragment = null;
            // A null history entry logs a warning and yields null as the page fragment.
            AlertHistory activationTime = mActivations.get(position);

            if (activationTime != null) {
                fragment = AlertDetailFragment.newInstance(
                        activationTime.getTime(),
                        mGidAlarm.getAlarmGid(),
                        mGidAlarm.getServerGid()
                );

            } else {
                mLogger.warn("Activation time is null");
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count is the list size, which drives the arrow and indicator logic.
            return mActivations.size();
        }
    }
}
