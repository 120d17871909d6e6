/*
 * Slide-down banner that shows incoming alert notifications one after another. A push slides the
 * banner in after a short delay and pulses the text and icon. After timed waits it either asks
 * NotificationBannerManager for the next queued alert or slides the banner back out. A tap opens
 * the alert's detail screen after checking that its site is logged in, the close button skips to
 * the next alert or closes, and a vertical fling closes the banner and clears the queue. All
 * timers run on one Handler, and mIsShown and mIsCurrentDisplayBanner record which stage the
 * banner is in.
 */
package com.obtetra.acc_mobile.commons;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.activities.AlertDetailActivity;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.models.response.AlertNotification;
import com.obtetra.acc_mobile.utils.DeviceUtil;
import com.obtetra.acc_mobile.utils.Util;

public class AlarmBanner extends RelativeLayout implements GestureDetector.OnGestureListener {
    private Context                 mContext;
    private AlertNotification       mAlertNotification;
    /**
     * Bound to the looper of the thread that built the view; every delayed step is posted here,
     * and removeCallbacks clears them all at once.
     */
    private Handler                 mHandler;

    private float                   mCornerRadius;
    private GestureDetector         mGestureDetector;
    private TextView                mTextView;
    private ImageButton             mCancelButton;
    private ImageView               mIcon;

    private AnimatorSet             mTextAnimatorSet;

    private ObjectAnimator          mEaseInAnimator;
    private ObjectAnimator          mEaseOutAnimator;
    private ObjectAnimator          mDismissAnimator;

    /**
     * True from the end of the slide-in until a slide-out or dismiss starts; the timed runnables
     * check it, so they do nothing once the banner is leaving.
     */
    private boolean                 mIsShown;
    /**
     * True from the moment showing is requested until the slide-out ends, so it also covers the
     * slide-in delay and both animations.
     */
    private boolean                 mIsCurrentDisplayBanner;

    /**
     * Fling thresholds, in pixels and pixels per second, used by onFling.
     */
    private static final int        k_maxSwipeDistance = 35;
    private static final int        k_swipeThresholdVelocity = 35;
    /**
     * Times below are in milliseconds.
     */
    private static final int        k_notificationTextPresentTime = 2000;

    private static final int        k_bannerAnimationDuration_easeIn = 300;
    private static final int        k_bannerAnimationDuration_easeOut = 300;
    private static final int        k_bannerAnimationDuration_easeOut_start_delay = 300;
    private static final int        k_bannerAnimationDuration_dismiss = 200;
    private static final float      k_bannerAnimationInterpolatorValue = 1.7f;
    private static final int        k_bannerPresentTime = 3000;
    private static final int        k_bannerSlideUpDelay = 1500;
    private static final float      k_bannerTextAnimateAlpha = 0.4f;

    public AlarmBanner(Context context, AttributeSet attrs) {
        super(context, attrs);

        commonInit(context, attrs);
    }

    /**
     * Runs on mHandler's thread. Before the slide-in finishes mIsShown is still false, so a push
     * during the 1500 ms start delay calls showNotificationBanner again. Once the banner is shown,
     * a new alert only replaces the text and pulses.
     */
    public void pushNotificationToScreen(AlertNotification alarmInfo) {
        mHandler.post(() -> {
            mAlertNotification = alarmInfo;
            if(!mIsShown){
                showNotificationBanner();
            }
            else{
                startDisplayingNotification();
            }
        });
    }

    public void resetNotificationBanner() {
        if(mIsShown){
            dismissNotificationBanner(true);
        }
    }

    /**
     * Overrides View.isShown with the banner's own display state, true from the show request until
     * the slide-out ends, rather than the view's visibility.
     */
    public boolean isShown() {
        return mIsCurrentDisplayBanner;
    }

    private void showAlarmDetail(){
        // The detail screen is started after this check whatever the site's state.
        checkSiteConnection(mAlertNotification.getSiteId());

        Intent intent = new Intent(mContext, AlertDetailActivity.class);
        intent.putExtra("alert_name", mAlertNotification.getAlertName());
        intent.putExtra("alert_id", mAlertNotification.getAlertId());
        intent.putExtra("site_id", mAlertNotification.getSiteId());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        mContext.startActivity(intent);
    }

    private void checkSiteConnection(String siteID) {
        boolean isSiteAuthenticated = false;

        if (siteID != null) {
            GidSite gidSite = new GidSite(siteID);
            Site site = MainController.Companion.getInstance().getSite(gidSite);
            if (site != null) {
                Site.SiteStatus status = site.getStatus();
                // A site that is authenticated, authenticated with notification or still
                // authenticating counts as connected; any other status leads to a login.
                if (Site.SiteStatus.AUTHENTICATED == status || Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION == status ||
                    Site.SiteStatus.AUTHENTICATING == status)
                {
                    isSiteAuthenticated = true;
                }
            }
        }

        if (!isSiteAuthenticated) {
            GidSite gidSite = new GidSite(siteID);
            Site site = MainController.Companion.getInstance().getSite(gidSite);

            if (site != null) {
                // Logs in with the credentials and token stored on the site; a site that cannot be
                // found is left alone.
                MainController.Companion.getInstance().loginToSite(gidSite, site.getUsername(),
                                      site.getPassword(), site.getBlueAccessToken(), null, null);
            }
        }
    }

    private void commonInit(Context context, AttributeSet attrs) {
        // Without an attribute set the method returns before inflating, so no child views, handler
        // or animators exist; the banner has to be created from a layout.
        if (attrs != null) {
            TypedArray a = null;
            try {
                a = context.obtainStyledAttributes(attrs, R.styleable.AlarmBanner);
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }
        else {
            return;
        }

        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.notification_banner, this, true);
        mGestureDetector = new GestureDetector(mContext, this);

        mTextView = findViewById(R.id.textView1);
        mCancelButton = findViewById(R.id.button1);
        mIcon = findViewById(R.id.imageView1);

        mIsCurrentDisplayBanner = false;
        mIsShown = false;
        mHandler = new Handler();

        mCancelButton.setOnClickListener(configureCancelButtonClickListener());
        mCornerRadius = getResources().getDimension(R.dimen.notification_banner_corner_radius);
        configureAnimators();
    }

    private OnClickListener configureCancelButtonClickListener() {
        return view -> {
            // Disabled at once so a second tap cannot advance twice; the next pulse start enables
            // it again.
            mCancelButton.setEnabled(false);
            // Drops the pending pulse timer so it cannot also move on to the next alert after this
            // tap.
            removeCallbacks();

            if(!NotificationBannerManager.getInstance().isAlarmEmpty()){
                processNextNotification();
            }
            else{
                easeOutNotificationBanner();
            }
        };
    }

    private void startDisplayingNotification() {
        // The alert name is filled into the placeholder string resource.
        String text = getResources().getString(R.string.alert_notification_banner_placeholder, mAlertNotification.getAlertName());
        mTextView.setText(text);
        mTextAnimatorSet.start();
    }

    /**
     * Posted 2000 ms after each pulse ends.
     */
    private Runnable dismissCurrentDisplayNotificationRunnable = new Runnable() {
        public void run() {
            if (mIsShown) {
                dismissCurrentDisplayNotification();
            }
        }
    };

    /**
     * A queued alert takes over at once; with an empty queue the banner stays 3000 ms more before
     * sliding out.
     */
    private void dismissCurrentDisplayNotification(){
        if(!NotificationBannerManager.getInstance().isAlarmEmpty()){
            processNextNotification();
        }
        else{
            mHandler.postDelayed(dismissBannerRunnable, k_bannerPresentTime);
        }
    }

    private Runnable dismissBannerRunnable = new Runnable() {
        public void run() {
            if (mIsShown) {
                easeOutNotificationBanner();
            }
        }
    };

    private void easeOutNotificationBanner() {
        mEaseOutAnimator.start();
    }

    /**
     * The dismiss animator is reused, so the start delay is set on every call: 300 ms for a reset,
     * 0 for a fling.
     */
    private void dismissNotificationBanner(boolean delay){
        if(delay){
            mDismissAnimator.setStartDelay(k_bannerAnimationDuration_easeOut_start_delay);
            mDismissAnimator.start();
        }
        else{
            mDismissAnimator.setStartDelay(0);
            mDismissAnimator.start();
        }
    }

    private void showNotificationBanner(){
        mIsCurrentDisplayBanner = true;
        mEaseInAnimator.start();
    }

    private void configureAnimators() {
        configureSlidingAnimators();
        configureContentAnimators();
    }

    private void configureContentAnimators(){
        // Pulse: alpha goes from 1.0 to 0.4 and, with one reverse repeat, back to 1.0, for text
        // and icon together.
        ObjectAnimator textAnimator = ObjectAnimator.ofFloat(mTextView, "alpha", 1.0f, k_bannerTextAnimateAlpha);
        textAnimator.setRepeatCount(1);
        textAnimator.setRepeatMode(ObjectAnimator.REVERSE);

        ObjectAnimator iconAnimator = ObjectAnimator.ofFloat(mIcon, "alpha", 1.0f, k_bannerTextAnimateAlpha);
        iconAnimator.setRepeatCount(1);
        iconAnimator.setRepeatMode(ObjectAnimator.REVERSE);

        mTextAnimatorSet = new AnimatorSet();
        mTextAnimatorSet.playTogether(textAnimator, iconAnimator);
        mTextAnimatorSet.addListener(new Animator.AnimatorListener(){
            @Override
            public void onAnimationCancel(Animator arg0) {}

            @Override
            public void onAnimationEnd(Animator arg0) {
                // Starts the per-alert timer; removeCallbacks cancels it.
                mHandler.postDelayed(dismissCurrentDisplayNotificationRunnable, k_notificationTextPresentTime);
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {}

            @Override
            public void onAnimationStart(Animator arg0) {
                mCancelButton.setEnabled(true);
            }
        });
    }

    private void configureSlidingAnimators(){
        configureEaseInAnimator();
        configureEaseOutAnimator();
        configureDismissAnimator();
    }

    private void configureEaseInAnimator() {
        Resources res = mContext.getResources();

        // Worked example in pixels: a banner of 40 and an action bar of 56 give an offset of 8.
        // With a status bar of 24 the target translation is 40 + 8 + 24 = 72.
        float actionBarHeight = Util.getActionBarHeight(mContext);
        float notificationBannerHeight = res.getDimension(R.dimen.notification_banner_height);
        float vFinal = notificationBannerHeight;

        // centres the banner within the action bar
        float vOffset = (actionBarHeight - notificationBannerHeight) / 2;

        // mContext must be an Activity here. When the navigation bar sits to the right of the
        // content, the status bar height is not added.
        float statusBarHeight = DeviceUtil.isNavigationBarRightOfContent((Activity) mContext) ? 0 : Util.getStatusBarSize(mContext);

        // With a single value, the animation runs from the current translationY to the target.
        mEaseInAnimator = ObjectAnimator.ofFloat(this, "translationY", vFinal + vOffset + statusBarHeight);
        mEaseInAnimator.setInterpolator(new DecelerateInterpolator());
        mEaseInAnimator.setDuration(k_bannerAnimationDuration_easeIn);
        mEaseInAnimator.setStartDelay(k_bannerSlideUpDelay);
        mEaseInAnimator.addListener(configureBannerEaseInAnimatorListener());
    }

    private Animator.AnimatorListener configureBannerEaseInAnimatorListener() {
        return new Animator.AnimatorListener(){
            @Override
            public void onAnimationCancel(Animator arg0) {}

            @Override
            public void onAnimationEnd(Animator arg0) {
                // Only from here on can the timed runnables act, since they all check mIsShown.
                mIsShown = true;
                startDisplayingNotification();
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {}

            @Override
            public void onAnimationStart(Animator arg0) {
                // Text is set when the slide starts so the banner is not blank while moving; it is
                // set again when the pulse begins.
                String text = getResources().getString(R.string.alert_notification_banner_placeholder, mAlertNotification.getAlertName());
                mTextView.setText(text);
            }
        };
    }

    private void configureEaseOutAnimator() {
        // Slide-out goes back to translationY 0 over 300 ms with deceleration. It shares its
        // listener with the faster, accelerating dismiss animator.
        mEaseOutAnimator = ObjectAnimator.ofFloat(this, "translationY", 0f);
        mEaseOutAnimator.setInterpolator(new DecelerateInterpolator());
        mEaseOutAnimator.setDuration(k_bannerAnimationDuration_easeOut);
        mEaseOutAnimator.addListener(configureBannerDismissAnimatorListener());
    }

    private void configureDismissAnimator() {
        mDismissAnimator = ObjectAnimator.ofFloat(this, "translationY", 0f);
        mDismissAnimator.setInterpolator(new AccelerateInterpolator(k_bannerAnimationInterpolatorValue));
        mDismissAnimator.setDuration(k_bannerAnimationDuration_dismiss);
        mDismissAnimator.addListener(configureBannerDismissAnimatorListener());
    }

    private Animator.AnimatorListener configureBannerDismissAnimatorListener() {
        return new Animator.AnimatorListener(){
            @Override
            public void onAnimationCancel(Animator arg0) {}

            @Override
            public void onAnimationEnd(Animator arg0) {
                // Clearing the text and the display flag at the end marks the banner as free for
                // the next show request.
                mTextView.setText("");
                mIsCurrentDisplayBanner = false;
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {}

            @Override
            public void onAnimationStart(Animator arg0) {
                // Cleared at the start so any runnable still due sees the banner as leaving, and
                // all pending timers are dropped.
                mIsShown = false;
                removeCallbacks();
            }
        };
    }

    private void processNextNotification() {
        NotificationBannerManager.getInstance().showAlarmBanner();
    }

    private void resetNotificationManager(){
        NotificationBannerManager.getInstance().clearAllNotification();
    }

    private void removeCallbacks() {
        // A null token removes every pending runnable and message on mHandler, including alert
        // posts from pushNotificationToScreen that have not run yet.
        mHandler.removeCallbacksAndMessages(null);
    }

    public boolean onTouchEvent(MotionEvent me){
        // All touches go through the gesture detector, which calls the listener methods below.
        return mGestureDetector.onTouchEvent( me );
    }

    public boolean onFling(MotionEvent start, MotionEvent finish, float velocityX, float velocityY){
        try {
            // Checks vertical distance against horizontal speed. A start Y of 100 and an end Y of
            // 40 move 60, which is over 35, and a velocityX of -50 passes because its magnitude
            // exceeds 35. A passing fling clears the whole queue and closes without delay.
            if (Math.abs(start.getY() - finish.getY()) > k_maxSwipeDistance && Math.abs(velocityX) > k_swipeThresholdVelocity) {
                removeCallbacks();
                resetNotificationManager();
                dismissNotificationBanner(false);
                return false;
            }
        } catch (Exception e) {
            // Any exception during the check still closes the banner at once, without clearing the
            // queue.
            dismissNotificationBanner(false);
        }
        return false;
    }

    public boolean onDown(MotionEvent arg0) {
        // Returning true claims the gesture; without it the detector would not report the later
        // fling or tap.
        return true;
    }

    public void onLongPress(MotionEvent e) {}

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {}

    public boolean onSingleTapUp(MotionEvent e) {
        // A tap on the banner body opens the current alert's detail.
        showAlarmDetail();
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rounded outlines need API 21. The outline is rebuilt on each size change because it
        // stores a fixed width and height.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            setOutlineProvider(new CustomOutline(w, h));
        }
    }

    private class CustomOutline extends ViewOutlineProvider {
        int width;
        int height;

        CustomOutline(int w, int h){
            this.width = w;
            this.height = h;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, width, height, mCornerRadius);
        }
    }
}
