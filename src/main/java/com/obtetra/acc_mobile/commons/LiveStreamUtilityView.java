/*
 * Hosts a tabbed pager of live-stream controls (intercom, audio outputs and PTZ) and forwards
 * their button events to a single LiveStreamUtilityViewListener. The host pushes state through
 * setIntercomControlState and setControlState. Each stores its flags and rebuilds the pager. The
 * adapter then calls back as pages are created, so the intercom, microphone and PTZ button
 * references are bound late, and methods that use them without a null check must run after their
 * page exists. setViewMode switches between FULL and UTILITY styling, which changes backgrounds
 * and tint colours on every bound control, while updateLockButton recomputes enabled state and
 * tints from the lock flags.
 */
package com.obtetra.acc_mobile.commons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.audio.MicrophoneUtilityListener;
import com.obtetra.acc_mobile.commons.audio.MicrophoneUtilityView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class LiveStreamUtilityView extends ConstraintLayout {
    /**
     * FULL gives the pager a transparent background, dark circular button backgrounds and green
     * highlights; UTILITY gives a dark pager background, green button backgrounds and white
     * highlights.
     */
    public enum ViewMode {
        FULL,
        UTILITY
    }
    /**
     * DEFAULT maps the two side PTZ buttons to preset and tour; MANUAL maps them to hold-to-zoom
     * out and in.
     */
    public enum PTZControlState {
        DEFAULT,
        MANUAL
    }
    /**
     * NONE leaves out the intercom tab; PENDING and STARTED both show it, and STARTED also makes
     * configMicUtil draw the microphone view with talkdown off.
     */
    public enum IntercomControlState {
        NONE,
        PENDING,
        STARTED
    }
    private LiveStreamUtilityViewListener mListener;

    private AVViewPager mViewPager;
    /**
     * The five PTZ button fields stay null until the adapter creates the PTZ page and
     * setupViewPager's PTZ callback binds them.
     */
    private ImageButton m1xZoomBtn;
    private ImageButton mPTZLeftUtilityBtn;
    private ImageButton mPTZRightUtilityBtn;
    private ImageButton mPTZLockBtn;
    private ImageButton mPTZManualBtn;
    private IntercomControlState mIntercomControlState;
    private PTZControlState mPTZControlState;
    private LiveUtilityViewPagerAdapter mAdapter;
    private TabLayout mTabLayout;
    private FrameLayout mOutputStatusView;
    private ImageView mOutputStatusIcon;
    private ViewMode mMode;

    private MicrophoneUtilityView mMicUtil;
    private IntercomUtilityView mIntercomUtil;

    private boolean showIntercomControls;
    private boolean showPTZControls;
    private boolean isAudioTalkdownEnabled;
    /**
     * Set by setControlState and flipped by the lock button click; the preset, tour and lock
     * callbacks report its current value.
     */
    private boolean isPTZControlLocked;
    private boolean isPTZLockSupported;
    private boolean isPTZLockByCurrentUser;
    private boolean isIntercomMicMuted;
    /**
     * Starts false; while true, setControlState neither starts nor stops the intercom timer.
     */
    private boolean mIntercomViaWebRtc;

    public LiveStreamUtilityView(Context context) {
        super(context);
        init(context);
    }

    public LiveStreamUtilityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LiveStreamUtilityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public IntercomControlState getInterComState() {
        return mIntercomControlState;
    }

    public void setListener(LiveStreamUtilityViewListener listener)
    {
        mListener = listener;
    }

    /**
     * The mute flag is kept so configIntercomUtil can apply it when the intercom page is created
     * later. Call this before setControlState so the WebRTC flag is in place when that method
     * decides whether to drive the timer.
     */
    public void setIntercomControlState(IntercomControlState state, boolean isMicMuted, boolean isViaWebRtc)
    {
        isIntercomMicMuted = isMicMuted;
        showIntercomControls = (state != IntercomControlState.NONE);
        mIntercomControlState = state;

        mIntercomViaWebRtc = isViaWebRtc;

        // Links the tab strip to the pager before setupViewPager installs a new adapter built from
        // the updated flags.
        mTabLayout.setupWithViewPager(mViewPager, false);
        setupViewPager();

        // setupViewPager leaves the view INVISIBLE whenever it has tabs, so the view is made
        // visible again here.
        setVisibility(VISIBLE);
    }

    /**
     * Stores the talkdown and PTZ flags and rebuilds the pager; the lock flags reach the buttons
     * only when the PTZ page callback calls updateLockButton.
     */
    public void setControlState(boolean isAudioTalkdownEnabled, boolean isPTZControlsEnabled,
                                boolean isPTZLocked,boolean isPTZLockSupported, PTZControlState ptzState,
                                boolean isPTZLockedByCurrentUser) {

        this.isAudioTalkdownEnabled = isAudioTalkdownEnabled;
        this.showPTZControls = isPTZControlsEnabled;
        this.isPTZControlLocked = isPTZLocked;
        this.isPTZLockByCurrentUser = isPTZLockedByCurrentUser;
        this.isPTZLockSupported = isPTZLockSupported;
        this.mPTZControlState = ptzState;

        mTabLayout.setupWithViewPager(mViewPager, false);

        setupViewPager();

        // Over WebRTC the timer is left alone; otherwise the talkdown flag decides. Both timer
        // calls do nothing until configIntercomUtil has stored the intercom view.
        if(!mIntercomViaWebRtc)
        {
            if (isAudioTalkdownEnabled) {
                startTimer();
            } else {
                stopTimer();
            }
        }
        setVisibility(VISIBLE);
    }

    public void stopTimer() {
        if (mIntercomUtil != null) {
            mIntercomUtil.stopTimer();
        }
    }

    public void startTimer() {
        if (mIntercomUtil != null) {
            mIntercomUtil.startTimer();
        }
    }

    /**
     * Called from the adapter's microphone callback when that page is created.
     */
    public void configMicUtil(MicrophoneUtilityView micUtil) {
        mMicUtil = micUtil;

        // During an active intercom call the microphone view is drawn with talkdown off, and the
        // field stays false until the next setControlState; setupViewPager already omits the
        // outputs tab while intercom controls show.
        if(mIntercomControlState == IntercomControlState.STARTED) {
            isAudioTalkdownEnabled = false;
        }
        mMicUtil.updateView(isAudioTalkdownEnabled);
        // Each forwarded event checks mListener for null, so the host may attach its listener
        // after the page exists.
        mMicUtil.setListener(new MicrophoneUtilityListener() {
            @Override
            public void holdingMicrophoneButtonBegan() {
                if (mListener != null) {
                    mListener.onHoldingMicrophoneButtonBegan();
                }
            }

            @Override
            public void holdingMicrophoneButtonEnded() {
                if (mListener != null) {
                    mListener.onHoldingMicrophoneButtonEnded();
                }
            }
        });
    }

    /**
     * Applies the intercom state and mute flag saved by setIntercomControlState, muteIntercom or
     * unmuteIntercom, since the page may be created after those calls.
     */
    public void configIntercomUtil(IntercomUtilityView intercomUtil) {
        mIntercomUtil = intercomUtil;
        mIntercomUtil.setState(mIntercomControlState, isIntercomMicMuted);
        mIntercomUtil.setListener(new IntercomUtilityListener() {
            @Override
            public void onTimerEnded() {
                if (mListener != null) {
                    mListener.onIntercomTimerEnded();
                }
            }

            @Override
            public void onAnswerClicked() {
                if (mListener != null) {
                    mListener.onIntercomAnswerClicked();
                }
            }

            @Override
            public void onEndClicked() {
                if (mListener != null) {
                    mListener.onIntercomEndClicked();
                }
            }

            @Override
            public void onMicClicked() {
                if (mListener != null) {
                    mListener.onIntercomMicClicked();
                }
            }
        });
    }

    /**
     * Uses the PTZ buttons without a null check, so the PTZ page must already have been created.
     */
    public void setPTZUtilityState(PTZControlState state) {
        switch(state) {
            case MANUAL:
                configPTZViewStateManual();
                break;
            case DEFAULT:
            default:
                configPTZViewStateDefault();
                break;
        }
    }

    /**
     * Restyles only the controls already bound; pages created later apply the stored mode in their
     * adapter callbacks.
     */
    public void setViewMode(ViewMode mode, PTZControlState controlState) {
        mMode = mode;
        mPTZControlState = controlState;
        configureScreenMode();
    }

    /**
     * Sets enabled state and tints for the five PTZ buttons. Example: if locking is supported and
     * the camera is locked by another user, four buttons are disabled with the dark transparent
     * tint, while the lock button stays enabled with the selected-lock tint. If locking is
     * unsupported, only the lock button is disabled. The manual button's tint comes from ptzState
     * and mMode, not from its selected flag.
     */
    public void updateLockButton(boolean isLock, boolean isLockCapabilitySupported, boolean isLockedBySameUser, PTZControlState ptzState) {
        ColorStateList enabledList = configBtnTintEnable();
        ColorStateList disableList = configBtnTintDisable();
        ColorStateList selectedLockList = configBtnTintLockSelected();
        ColorStateList selectedManualList = configBtnTintManualSelected(ptzState);

        if (isLockCapabilitySupported){
            if(isLock){
                if(isLockedBySameUser){
                    m1xZoomBtn.setEnabled(true);
                    mPTZLeftUtilityBtn.setEnabled(true);
                    mPTZRightUtilityBtn.setEnabled(true);
                    mPTZManualBtn.setEnabled(true);
                    mPTZLockBtn.setEnabled(true);
                    ImageViewCompat.setImageTintList(m1xZoomBtn, enabledList);
                    ImageViewCompat.setImageTintList(mPTZLeftUtilityBtn, enabledList);
                    ImageViewCompat.setImageTintList(mPTZRightUtilityBtn, enabledList);
                    ImageViewCompat.setImageTintList(mPTZLockBtn, selectedLockList);
                    ImageViewCompat.setImageTintList(mPTZManualBtn, selectedManualList);

                } else {
                    m1xZoomBtn.setEnabled(false);
                    mPTZLeftUtilityBtn.setEnabled(false);
                    mPTZRightUtilityBtn.setEnabled(false);
                    mPTZManualBtn.setEnabled(false);
                    mPTZLockBtn.setEnabled(true);
                    ImageViewCompat.setImageTintList(m1xZoomBtn, disableList);
                    ImageViewCompat.setImageTintList(mPTZLeftUtilityBtn, disableList);
                    ImageViewCompat.setImageTintList(mPTZManualBtn, disableList);
                    ImageViewCompat.setImageTintList(mPTZRightUtilityBtn, disableList);
                    ImageViewCompat.setImageTintList(mPTZLockBtn, selectedLockList);
                }
            } else {
                m1xZoomBtn.setEnabled(true);
                mPTZLeftUtilityBtn.setEnabled(true);
                mPTZRightUtilityBtn.setEnabled(true);
                mPTZManualBtn.setEnabled(true);
                mPTZLockBtn.setEnabled(true);
                ImageViewCompat.setImageTintList(m1xZoomBtn, enabledList);
                ImageViewCompat.setImageTintList(mPTZLeftUtilityBtn, enabledList);
                ImageViewCompat.setImageTintList(mPTZRightUtilityBtn, enabledList);
                ImageViewCompat.setImageTintList(mPTZLockBtn, enabledList);
                ImageViewCompat.setImageTintList(mPTZManualBtn, selectedManualList);
            }
            // The selected flag later decides, in configureBtnTintManualAndLock, between the
            // selected-lock and enabled tints.
            mPTZLockBtn.setSelected(isLock);
        } else {
            m1xZoomBtn.setEnabled(true);
            mPTZLeftUtilityBtn.setEnabled(true);
            mPTZRightUtilityBtn.setEnabled(true);
            mPTZManualBtn.setEnabled(true);
            mPTZLockBtn.setEnabled(false);
            ImageViewCompat.setImageTintList(m1xZoomBtn, enabledList);
            ImageViewCompat.setImageTintList(mPTZLeftUtilityBtn, enabledList);
            ImageViewCompat.setImageTintList(mPTZRightUtilityBtn, enabledList);
            ImageViewCompat.setImageTintList(mPTZLockBtn, disableList);
            ImageViewCompat.setImageTintList(mPTZManualBtn, enabledList);
            mPTZLockBtn.setSelected(isLock);
        }
    }

    /**
     * Either view may still be null before its page is created, so each is checked separately.
     */
    public void updateLevelMeter(float db) {
        if (mMicUtil != null) {
            mMicUtil.updateLevelMeter(db);
        }
        if (mIntercomUtil != null) {
            mIntercomUtil.updateLevelMeter(db);
        }
    }

    /**
     * mMicUtil is used without a null check, so configMicUtil must have run.
     */
    public void endRecording() {
        mMicUtil.endRecording();
    }

    /**
     * The flag is stored first so a later configIntercomUtil call reapplies the muted state;
     * mIntercomUtil must already be set.
     */
    public void muteIntercom() {
        isIntercomMicMuted = true;
        mIntercomUtil.setMuted();
    }

    public void unmuteIntercom() {
        isIntercomMicMuted = false;
        mIntercomUtil.setUnmute();
    }

    /**
     * Shared by all three constructors. It inflates the layout into this view, binds the views
     * that are always present and resets the flags; the PTZ, intercom and microphone views live in
     * pager pages and are bound later.
     */
    private void init(Context context) {
        // Inflate the view.
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_livestream_utility, this, true);

        // Initialize view holders.
        mViewPager = findViewById(R.id.view_pager);
        mTabLayout = findViewById(R.id.tab_layout);
        mOutputStatusView = findViewById(R.id.status_view);
        mOutputStatusIcon = findViewById(R.id.status_imageview);

        // Set initial values.
        mViewPager.setOffscreenPageLimit(3);
        showIntercomControls = false;
        showPTZControls = false;
        isAudioTalkdownEnabled = false;
        isPTZControlLocked = false;
        isPTZLockSupported = false;
        isPTZLockByCurrentUser = false;
        mIntercomControlState = IntercomControlState.NONE;
        mPTZControlState = PTZControlState.DEFAULT;
        mMode = ViewMode.UTILITY;
    }

    /**
     * Clearing a running fade and restoring full alpha lets a new press show its icon at once,
     * even while the previous release's fade is still running.
     */
    private void showStatusView(Drawable drawable) {
        mOutputStatusIcon.setVisibility(View.VISIBLE);
        mOutputStatusIcon.setImageDrawable(drawable);
        mOutputStatusView.clearAnimation();
        mOutputStatusView.setAlpha(1.f);
    }

    /**
     * The animated path runs fadeOut; the immediate path sets alpha to 0 directly.
     */
    private void hideStatusView(boolean animated) {
        if(animated) {
            fadeOut(mOutputStatusView);
        } else {
            mOutputStatusView.setAlpha(0.f);
        }
    }

    /**
     * Loads the fadeout animation resource and overrides its start offset to 0 and its duration to
     * 200 ms.
     */
    private void fadeOut(View v){
        Animation fadeout = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
        fadeout.setStartOffset(0);
        fadeout.setDuration(200);
        v.startAnimation(fadeout);
    }

    /**
     * Builds the tab list from the flags, creates an adapter whose callbacks bind each page's
     * controls when that page is created, and installs it. Intercom or outputs comes first and PTZ
     * last; outputs appears only with talkdown on and no intercom controls. Example: intercom
     * STARTED with PTZ enabled gives two tabs, intercom then PTZ.
     */
    private void setupViewPager() {

        ArrayList<String> tabTitle = new ArrayList<>();
        ArrayList<Integer> tabResId = new ArrayList<>();
        if (showIntercomControls) {
            tabTitle.add(getResources().getString(R.string.ptz_tab_label_intercom));
            tabResId.add(R.layout.view_live_intercom);
        }
        if (isAudioTalkdownEnabled && !showIntercomControls) {
            tabTitle.add(getResources().getString(R.string.ptz_tab_label_outputs));
            tabResId.add(R.layout.view_live_ouputs);
        }
        if (showPTZControls) {
            tabTitle.add(getResources().getString(R.string.ptz_tab_label_ptz));
            tabResId.add(R.layout.view_live_ptz);
        }

        // Visible only with no tabs, otherwise invisible; both public callers set the view visible
        // right after this returns.
        if(tabTitle.size() == 0) {
            this.setVisibility(View.VISIBLE);
        } else {
            this.setVisibility(View.INVISIBLE);
        }

        // A single tab needs no strip; this method never shows the strip again, which
        // configureUtilityScreenMode does for two or more pages.
        if(tabTitle.size() <= 1){
            mTabLayout.setVisibility(View.INVISIBLE);
        }

        // Each callback restyles for the current mode, because a page's controls exist only once
        // that page is created.
        mAdapter = new LiveUtilityViewPagerAdapter(getContext(), tabResId, tabTitle, intercomUtil -> {
            configIntercomUtil(intercomUtil);
            configureScreenMode();
        }, micUtil -> {
            configMicUtil(micUtil);
            configureScreenMode();
        }, ptzControlView -> {

            // These five fields are always bound together, which is why other methods test only
            // m1xZoomBtn before using all five.
            mPTZLeftUtilityBtn = ptzControlView.findViewById(R.id.ptz_btn_left);
            mPTZRightUtilityBtn = ptzControlView.findViewById(R.id.ptz_btn_right);
            mPTZLockBtn = ptzControlView.findViewById(R.id.ptz_lock);
            mPTZManualBtn = ptzControlView.findViewById(R.id.ptz_manual);
            m1xZoomBtn = ptzControlView.findViewById(R.id.ptz_btn_1x);

            // Preset and tour listeners go on first; for MANUAL, configPTZViewStateManual below
            // replaces the side listeners with zoom listeners.
            mPTZLeftUtilityBtn.setOnTouchListener(configBtnTouchPTZPreset());
            mPTZRightUtilityBtn.setOnTouchListener(configBtnTouchPTZTour());
            mPTZLockBtn.setOnClickListener(configBtnClickPTZLock());
            mPTZManualBtn.setOnClickListener(configBtnClickPTZManual());
            m1xZoomBtn.setOnTouchListener(configBtnTouchPTZDefaultZoom());

            // In MANUAL the manual tint is green only in FULL mode, the same rule as
            // configBtnTintManualSelected.
            if(mPTZControlState == PTZControlState.DEFAULT) {
                configPTZViewStateDefault();
                ImageViewCompat.setImageTintList(mPTZManualBtn,ColorStateList.valueOf(getResources().getColor(R.color.bg_white)));
                mPTZManualBtn.setSelected(false);
            } else {
                configPTZViewStateManual();
                int ptzColor = mMode == ViewMode.FULL ?  R.color.green_controls : R.color.bg_white;
                ImageViewCompat.setImageTintList(mPTZManualBtn,ColorStateList.valueOf(getResources().getColor(ptzColor)));
                mPTZManualBtn.setSelected(true);
            }
            configureScreenMode();
            // updateLockButton runs last so that disabled tints from a lock held by another user
            // override the tints set above.
            updateLockButton(isPTZControlLocked, isPTZLockSupported, isPTZLockByCurrentUser, mPTZControlState);
        });

        mViewPager.setAdapter(mAdapter);
        mViewPager.setPagingEnabled(true);
        mAdapter.notifyDataSetChanged();

        // Runs only with two or more pages; the casts require the tab strip's first child and each
        // tab view to be LinearLayouts.
        if(mAdapter.getCount()>=2)
        {
            // Flip the second child of every tab view vertically.
            for (int i = 0; i < tabTitle.size(); i++) {
                ((LinearLayout) ((LinearLayout) mTabLayout.getChildAt(0)).getChildAt(i)).getChildAt(1)
                        .setScaleY(-1);
            }
        }
    }

    private void configureScreenMode() {
        if(mMode == ViewMode.FULL){
            configureFullScreenMode();
        } else {
            configureUtilityScreenMode();
        }
    }

    /**
     * Hides the tab strip and makes the pager transparent, then restyles each bound control;
     * unbound controls are skipped and styled later by their page callback.
     */
    private void configureFullScreenMode(){
        mTabLayout.setVisibility(INVISIBLE);

        mViewPager.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.transparent, null));

        if (mIntercomUtil != null) {
            mIntercomUtil.setFullScreenMode();
        }

        if (m1xZoomBtn != null) {
            m1xZoomBtn.setBackground(getResources().getDrawable(R.drawable.bg_circular_dark_transparent_solid));
            mPTZLeftUtilityBtn.setBackground(getResources().getDrawable(R.drawable.bg_circular_dark_transparent_solid));
            mPTZManualBtn.setBackground(getResources().getDrawable(R.drawable.bg_circular_dark_transparent_solid));
            mPTZRightUtilityBtn.setBackground(getResources().getDrawable(R.drawable.bg_circular_dark_transparent_solid));
            mPTZLockBtn.setBackground(getResources().getDrawable(R.drawable.bg_circular_dark_transparent_solid));
            // Tints are applied again because the selected colours depend on mMode.
            configureBtnTintManualAndLock();

        }

        if (mMicUtil != null) {
            mMicUtil.setFullScreenMode();
        }
    }

    /**
     * Shows the tab strip only when the adapter has two or more pages; with fewer, the strip keeps
     * whatever visibility it already had.
     */
    private void configureUtilityScreenMode(){
        if (mAdapter != null && mAdapter.getCount()>=2) {
            mTabLayout.setVisibility(VISIBLE);
        }

        mViewPager.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.dark_transparent, null));

        if (mIntercomUtil != null) {
            mIntercomUtil.setUtilityScreenMode();
        }

        if (m1xZoomBtn != null) {
            m1xZoomBtn.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_green));
            mPTZLeftUtilityBtn.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_green));
            mPTZManualBtn.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_green));
            mPTZRightUtilityBtn.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_green));
            mPTZLockBtn.setBackground(getResources().getDrawable(R.drawable.bg_utility_button_green));
            configureBtnTintManualAndLock();
        }

        if (mMicUtil != null) {
            mMicUtil.setUtilityScreenMode();
        }
    }

    /**
     * Swaps the side buttons to zoom-out and zoom-in icons with hold listeners, and marks the
     * manual button selected, which configBtnClickPTZManual reads on its next click.
     */
    private void configPTZViewStateManual(){
        mPTZManualBtn.setSelected(true);
        mPTZLeftUtilityBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_zoomout));
        mPTZLeftUtilityBtn.setOnTouchListener(configBtnTouchPTZZoomOut());
        mPTZRightUtilityBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_zoomin));
        mPTZRightUtilityBtn.setOnTouchListener(configBtnTouchPTZZoomIn());
    }

    /**
     * Restores the preset and tour icons and listeners and clears the manual button's selected
     * flag.
     */
    private void configPTZViewStateDefault(){
        mPTZManualBtn.setSelected(false);
        mPTZLeftUtilityBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_preset));
        mPTZLeftUtilityBtn.setOnTouchListener(configBtnTouchPTZPreset());
        mPTZRightUtilityBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_tour));
        mPTZRightUtilityBtn.setOnTouchListener(configBtnTouchPTZTour());
    }

    /**
     * Disabled buttons keep the disabled tint that updateLockButton gave them.
     */
    private void configureBtnTintManualAndLock() {
        if (mPTZManualBtn.isEnabled()) {
            mPTZManualBtn.setImageTintList(configBtnTintManualSelected(mPTZControlState));
        }
        if (mPTZLockBtn.isEnabled()) {
            mPTZLockBtn.setImageTintList(mPTZLockBtn.isSelected() ? configBtnTintLockSelected() : configBtnTintEnable());
        }
    }

    private ColorStateList configBtnTintEnable() {
        return ColorStateList.valueOf(getResources().getColor(R.color.bg_white));
    }

    private ColorStateList configBtnTintDisable() {
        return ColorStateList.valueOf(getResources().getColor(R.color.dark_transparent));
    }

    /**
     * Green only when FULL and MANUAL hold together; every other combination gives white.
     */
    private ColorStateList configBtnTintManualSelected(PTZControlState controlState) {
        return mMode == ViewMode.FULL && controlState == PTZControlState.MANUAL ? ColorStateList.valueOf(getResources().getColor(R.color.green_controls)) :
                ColorStateList.valueOf(getResources().getColor(R.color.bg_white));
    }

    /**
     * Green in FULL and white in UTILITY whatever the lock state; callers decide when the lock
     * counts as selected.
     */
    private ColorStateList configBtnTintLockSelected() {
        return mMode == ViewMode.FULL  ?  ColorStateList.valueOf(getResources().getColor(R.color.green_controls)) :
                ColorStateList.valueOf(getResources().getColor(R.color.bg_white));
    }

    /**
     * Fires on release or mouse button press and reports the lock state. Returning true for every
     * event keeps the gesture's later events coming to this listener and bypasses the button's own
     * click handling.
     */
    private View.OnTouchListener configBtnTouchPTZPreset() {
        return (view, motionEvent) -> {
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_BUTTON_PRESS: {
                    if (mListener != null) {
                        mListener.onPTZPresetButtonClicked(isPTZControlLocked);
                    }
                    break;
                }
            }

            return true;
        };
    }

    /**
     * Same pattern as the preset listener, reporting a tour press instead.
     */
    private View.OnTouchListener configBtnTouchPTZTour() {
        return (view, motionEvent) -> {

            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_BUTTON_PRESS: {
                    if (mListener != null) {
                        mListener.onPTZTourButtonClicked(isPTZControlLocked);
                    }
                    break;
                }
            }

            return true;
        };
    }

    /**
     * Does nothing without a listener. Otherwise it reports the lock state from before the click,
     * then flips the field, tint and selected flag locally. Unlocking always tints white; locking
     * tints green only in FULL mode.
     */
    private View.OnClickListener configBtnClickPTZLock() {
        return v -> {
            if (mListener != null) {
                mListener.onPTZLockButtonClicked(isPTZControlLocked);

                if (isPTZControlLocked) {
                    isPTZControlLocked = false;
                    ImageViewCompat.setImageTintList(mPTZLockBtn,ColorStateList.valueOf(getResources().getColor(R.color.bg_white)));
                    mPTZLockBtn.setSelected(false);
                } else {
                    isPTZControlLocked = true;
                    int ptzColor = mMode == ViewMode.FULL ?  R.color.green_controls : R.color.bg_white;
                    ImageViewCompat.setImageTintList(mPTZLockBtn,ColorStateList.valueOf(getResources().getColor(ptzColor)));
                    mPTZLockBtn.setSelected(true);
                }
            }
        };
    }

    /**
     * Reports whether manual mode was selected before the click and tints for the opposite state,
     * but leaves the selected flag to setPTZUtilityState. Example: selected true reports true and
     * tints white.
     */
    private View.OnClickListener configBtnClickPTZManual() {
        return v -> {
            if (mListener != null) {
                boolean isEnable = mPTZManualBtn.isSelected();
                mListener.onPTZManualButtonClicked(isEnable);
                if (isEnable) {
                    ImageViewCompat.setImageTintList(mPTZManualBtn,ColorStateList.valueOf(getResources().getColor(R.color.bg_white)));
                } else {
                    int ptzColor = mMode == ViewMode.FULL ?  R.color.green_controls : R.color.bg_white;
                    ImageViewCompat.setImageTintList(mPTZManualBtn,ColorStateList.valueOf(getResources().getColor(ptzColor)));
                }
            }
        };
    }

    /**
     * Shows the full-size icon while pressed and fades it out on release or cancel; only a release
     * notifies the listener.
     */
    private View.OnTouchListener configBtnTouchPTZDefaultZoom() {
        return (view, motionEvent) -> {

            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    showStatusView(getResources().getDrawable(R.drawable.ic_fullsize));
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    hideStatusView(true);

                    if (mListener != null) {
                        mListener.onDefaultZoomButtonClicked();
                    }

                    break;

                }

                case MotionEvent.ACTION_CANCEL: {
                    hideStatusView(true);
                    break;
                }
            }

            return true;
        };
    }

    /**
     * Holding begins a zoom out; release or cancel both end it, so each begin gets a matching end
     * even when the gesture is interrupted.
     */
    private View.OnTouchListener configBtnTouchPTZZoomOut() {
        return (view, motionEvent) -> {
            ImageButton button = (ImageButton) view;

            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    showStatusView(getResources().getDrawable(R.drawable.ic_zoomout));
                    if (mListener != null) {
                        mListener.onHoldingZoomOutButtonBegan();
                    }
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // The release tint is bg_white here, while the zoom-in listener uses
                    // off_white.
                    ImageViewCompat.setImageTintList(button,ColorStateList.valueOf(getResources().getColor(R.color.bg_white)));
                    hideStatusView(true);

                    if (mListener != null) {
                        mListener.onHoldingZoomOutButtonEnded();
                    }

                    break;
                }
            }

            return true;
        };
    }

    /**
     * Same hold pattern as the zoom-out listener, for zooming in.
     */
    private View.OnTouchListener configBtnTouchPTZZoomIn() {
        return (view, motionEvent) -> {
            ImageButton button = (ImageButton) view;

            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    showStatusView(getResources().getDrawable(R.drawable.ic_zoomin));
                    if (mListener != null) {
                        mListener.onHoldingZoomInButtonBegan();
                    }
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    ImageViewCompat.setImageTintList(button,ColorStateList.valueOf(getResources().getColor(R.color.off_white)));
                    hideStatusView(true);

                    if (mListener != null) {
                        mListener.onHoldingZoomInButtonEnded();
                    }
                    break;
                }
            }

            return true;
        };
    }
}
