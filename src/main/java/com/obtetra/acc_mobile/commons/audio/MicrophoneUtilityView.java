/*
 * Hosts a hold-to-talk microphone button with a two-sided level meter and a two-minute countdown
 * bar. Pressing the button shows the meter and progress bar, starts the timer and, when a listener
 * is set, locks the activity orientation and reports the hold; releasing it, the timer running
 * out, or endRecording reverses each of these steps. Callers feed peak values through
 * updateLevelMeter, which turns them into inner margins for the two bars. The bar width is fixed
 * on the first measure pass, so level updates arriving before layout work with a width of zero.
 */
package com.obtetra.acc_mobile.commons.audio;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ImageViewCompat;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.MarginAnimator;
import com.obtetra.acc_mobile.utils.DeviceUtil;

/**
 * When a listener is set, the context given to the constructor must be an Activity, because
 * pressing and releasing the button cast it to Activity.
 */
public class MicrophoneUtilityView extends LinearLayout {

    /**
     * Milliseconds each margin animator takes to reach a falling level, short enough that the
     * meter keeps pace with frequent updates.
     */
    private static final long k_animationDuration = 20;

    /**
     * Half of the measured width minus both paddings; zero means it has not been measured yet.
     */
    protected float mMaximumBarWidth = 0.f;
    protected float m_defaultMargin = 0.f;
    /**
     * Only ever raised in updateLevelMeter, so once a high peak is seen, every lower input
     * afterwards goes through the animators.
     */
    private float mPreviousPeakValue = 0.f;
    private float m_horizontalPadding = 0.f;

    private View mLeftBar;
    private View mRightBar;
    private View mBarContainer;
    private ProgressBar mProgressBar;
    private MicrophoneUtilityListener mListener;
    private ImageButton mMicButton;
    private FrameLayout mMicButtonContainer;
    private MarginAnimator mLeftMarginAnimator;
    private MarginAnimator mRightMarginAnimator;
    private Context mContext;
    private CountDownTimer mCountDownTimer;
    private boolean isDefaultTheme;

    public enum MicrophoneUtilityState {
        ENABLE,
        DISABLE,
        DEFAULT,
        ERROR
    }

    public MicrophoneUtilityView(Context context) {
        this(context, null);
    }


    /**
     * Inflating with attachToRoot true makes the layout's views children of this view, so the
     * lookups below must come after it.
     */
    public MicrophoneUtilityView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_mic_utility, this, true);

        mMicButton = (ImageButton)findViewById(R.id.view_mic_button);
        mMicButtonContainer = (FrameLayout)findViewById(R.id.view_mic_button_container);
        mLeftBar = findViewById(R.id.view_mic_bar_left);
        mRightBar = findViewById(R.id.view_mic_bar_right);
        mBarContainer = findViewById(R.id.view_mic_bars_container);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Two minutes in milliseconds, matching the progress bar maximum set in initProgressView.
        mCountDownTimer = configureCountDownTimer(120000);

        TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.MicrophoneUtilityView);
        // Index 0 is the first attribute of the MicrophoneUtilityView styleable; when it is absent
        // the default theme is used.
        this.isDefaultTheme = array.getBoolean(0, true);
        array.recycle();

        // Reads the padding and margin dimensions before the first onMeasure, which needs the
        // padding.
        init(context);
    }

    public void setListener(MicrophoneUtilityListener listener) {
        mListener = listener;
    }

    /**
     * Only the button container changes; the meter and progress bar keep their own visibility.
     */
    public void updateView(boolean visible){
        int visibilityMode = visible ? VISIBLE : GONE;
        mMicButtonContainer.setVisibility(visibilityMode);
    }

    /**
     * start count down timer
     */
    private void startTimer(){
        mCountDownTimer.start();
    }

    /**
     * cancel count down timer
     */
    private void stopTimer(){
        mCountDownTimer.cancel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Computed only once, so later size changes keep the first width; e.g. a width of 1000 px
        // with 20 px padding gives (1000 - 40) / 2 = 480.
        if (0 == mMaximumBarWidth){
            mMaximumBarWidth= (float)MeasureSpec.getSize(widthMeasureSpec);
            mMaximumBarWidth = (float)(((mMaximumBarWidth - (2.f * m_horizontalPadding)) / 2.f));
            setDefaultBarMargin();
        }
    }

    /**
     * ERROR matches no case and leaves the view unchanged.
     */
    public void setState(MicrophoneUtilityState state){
        switch (state){
            case ENABLE:
                setVisibility(VISIBLE);
                break;
            case DISABLE:
                setVisibility(INVISIBLE);
                break;
            case DEFAULT:
                mMicButton.setSelected(false);
                initLevelMeter();
                break;
        }
    }

    /**
     * A rising peak moves both bars at once and becomes the new peak; any other input is animated,
     * with running animations cancelled first so they do not fight. The computed margin is also
     * returned to the caller.
     */
    public float updateLevelMeter(float input){
        float animatedMargin = configureAnimatedMargin(input);
        if (mPreviousPeakValue < input) {
            ConstraintLayout.LayoutParams left = (ConstraintLayout.LayoutParams) mLeftBar.getLayoutParams();
            ConstraintLayout.LayoutParams right = (ConstraintLayout.LayoutParams) mRightBar.getLayoutParams();

            left.leftMargin = (int)animatedMargin;
            mLeftBar.requestLayout();

            right.rightMargin = (int)animatedMargin;
            mRightBar.requestLayout();

            mPreviousPeakValue = input;
        } else {
            mLeftMarginAnimator.cancel();
            mRightMarginAnimator.cancel();

            mLeftMarginAnimator.animateToMargin(animatedMargin);
            mRightMarginAnimator.animateToMargin(animatedMargin);
        }
        return animatedMargin;
    }

    /**
     * Ends the hold in code as if the button were released, including the listener callback and
     * the orientation unlock.
     */
    public void endRecording(){
        holdingOnMicButtonEnded();
    }

    public void setFullScreenMode(){
        if(mMicButton != null){
            mMicButton.setBackground(getResources().getDrawable(R.drawable.bg_circular_dark_transparent_solid));
        }
    }

    public void setUtilityScreenMode(){
        if(mMicButton != null){
            if (isDefaultTheme) {
                mMicButton.setBackground(getResources().getDrawable(R.drawable.bg_utility_mic_button_orange));
            } else {
                mMicButton.setBackground(getResources().getDrawable(R.drawable.bg_utility_mic_button_green));
            }
        }
    }

    /**
     * Count down timer
     * @param millisInFuture is value of total count down time
     * @return the configured count down timer
     */
    private CountDownTimer configureCountDownTimer(final int millisInFuture){
        // Ticks every 400 ms; each tick sets the progress to the time left, so the bar starts near
        // full and empties as the two minutes run out.
        CountDownTimer countDownTimer = new CountDownTimer(millisInFuture, 400L) {

            /**
             * update progress during count down progress as time ticks
             *
             * @param leftTimeInMilliseconds left time in milli second
             */
            @Override
            public void onTick(long leftTimeInMilliseconds) {
                mProgressBar.setProgress((int) leftTimeInMilliseconds);
            }

            /**
             * reset left time of progress setup
             */
            @Override
            public void onFinish() {
                mProgressBar.setProgress(0);
                // Running out of time ends the hold the same way a release does.
                holdingOnMicButtonEnded();
            }
        };
        return countDownTimer;
    }

    /**
     * Sets each bar's outer margin to the whole half-width, a larger margin than
     * configureAnimatedMargin ever returns, since it subtracts m_defaultMargin.
     */
    private void setDefaultBarMargin(){
        ConstraintLayout.LayoutParams leftParams = (ConstraintLayout.LayoutParams)mLeftBar.getLayoutParams();
        leftParams.leftMargin = (int)mMaximumBarWidth;
        mLeftBar.requestLayout();

        ConstraintLayout.LayoutParams rightParams = (ConstraintLayout.LayoutParams)mRightBar.getLayoutParams();
        rightParams.rightMargin = (int)mMaximumBarWidth;
        mRightBar.requestLayout();
    }

    private void init(Context ctx){
        initBackgroundColor();
        initMicButton(mMicButton);
        initMarginAnimator();
        initLevelMeter();
        initProgressView(mProgressBar);
        mContext = ctx;
        m_horizontalPadding = ctx.getResources().getDimension(R.dimen.view_mic_horizontal_padding);
        m_defaultMargin = ctx.getResources().getDimension(R.dimen.view_mic_horizontal_margin);
    }

    private void initBackgroundColor() {
        if (isDefaultTheme) {
            setBackgroundColor(getResources().getColor(R.color.bg_utility_gray));
        } else {
            setBackgroundColor(getResources().getColor(R.color.transparent));
        }
    }

    private void initMicButton(ImageButton button){
        if (isDefaultTheme) {
            mMicButton.setBackground(getResources().getDrawable(R.drawable.bg_utility_mic_button_orange));
        } else {
            mMicButton.setBackground(getResources().getDrawable(R.drawable.bg_utility_mic_button_green));
        }

        // Returning true consumes every event, so the button gets no click handling of its own; UP
        // and CANCEL both end the hold, so a touch dragged away or taken by a parent still stops
        // recording.
        button.setOnTouchListener((View v, MotionEvent event) -> {
            ImageButton button1 = (ImageButton)v;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setSelected(true);
                    holdingOnMicButtonBegin();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    ImageViewCompat.setImageTintList(button1, ColorStateList.valueOf(getResources().getColor(R.color.bg_white)));
                    v.setSelected(false);
                    holdingOnMicButtonEnded();
                    break;
            }
            return true;
        });
    }

    private void initLevelMeter(){
        if (isDefaultTheme) {
            mLeftBar.setBackground(getResources().getDrawable(R.drawable.bg_mic_meter_left));
            mRightBar.setBackground(getResources().getDrawable(R.drawable.bg_mic_meter_right));
        } else {
            mLeftBar.setBackground(getResources().getDrawable(R.drawable.bg_mic_meter_left_green));
            mRightBar.setBackground(getResources().getDrawable(R.drawable.bg_mic_meter_right_green));
        }
        // The bars stay hidden until a hold begins.
        setLevelMeterVisibility(INVISIBLE);
    }

    private void initMarginAnimator(){
        mLeftMarginAnimator = new MarginAnimator(mLeftBar, MarginAnimator.MarginAnimatorType.LEFT_MARGIN);
        mLeftMarginAnimator.setDuration(k_animationDuration);
        mRightMarginAnimator = new MarginAnimator(mRightBar, MarginAnimator.MarginAnimatorType.RIGHT_MARGIN);
        mRightMarginAnimator.setDuration(k_animationDuration);
    }

    /**
     * Clamps the peak to 0..1 and scales the space between the half-width and the default margin;
     * with 480 and 30, a peak of 0.8 gives 450 × 0.2 = 90, a peak of 1.5 clamps to 1 and gives 0,
     * and a negative peak gives the full 450.
     */
    private float configureAnimatedMargin(float peakValue){
        float outPeakValue = peakValue;

        if (outPeakValue < 0) {
            outPeakValue = 0.f;
        } else if (outPeakValue > 1) {
            outPeakValue = 1.f;
        }

        float animatedMargin = (((mMaximumBarWidth- m_defaultMargin)) * (1.f - outPeakValue));

        return animatedMargin;
    }

    private void initProgressView(ProgressBar progressBar){
        progressBar.setMax(120000);
        // Mirrors the bar horizontally, so it fills from the opposite side.
        progressBar.setRotationY(180f);
    }

    private void holdingOnMicButtonBegin(){
        mProgressBar.setVisibility(VISIBLE);

        mMicButton.setSelected(true);
        startTimer();
        setLevelMeterVisibility(VISIBLE);
        if(mListener != null){
            // The orientation is locked only when a listener is set, and the matching unlock in
            // holdingOnMicButtonEnded carries the same condition.
            DeviceUtil.lockActivityOrientation((Activity)mContext);
            mListener.holdingMicrophoneButtonBegan();
        }
    }

    private void holdingOnMicButtonEnded(){
        mProgressBar.setVisibility(INVISIBLE);

        mMicButton.setSelected(false);
        stopTimer();
        setLevelMeterVisibility(INVISIBLE);
        if(mListener != null){
            DeviceUtil.unlockActivityOrientation((Activity)mContext);
            mListener.holdingMicrophoneButtonEnded();
        }
    }

    private void setLevelMeterVisibility(int visibilityMode){
        mBarContainer.setVisibility(visibilityMode);
    }

    /**
     * Consumes every touch reaching this view, so touches do not pass to views beneath it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        return true;
    }
}
