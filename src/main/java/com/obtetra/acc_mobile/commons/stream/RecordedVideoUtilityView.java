/*
 * A playback toolbar with play/pause, replay, left and right utility buttons, an analytics toggle,
 * start and end time labels and a seek bar, forwarding each interaction to a
 * RecordedVideoUtilityViewListener. Its look follows a RecordedVideoUtilState: setState runs the
 * matching configure routine only when the state changes. Those routines read isLeftUtilAvailable
 * and isRightUtilAvailable, which the enable and disable methods set, to decide whether the
 * utility buttons may be enabled. The play button's click is sent to the pause or play callback
 * depending on mState. Construction starts in pause with both utility buttons unavailable.
 */
package com.obtetra.acc_mobile.commons.stream;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtetra.acc_mobile.R;

public class RecordedVideoUtilityView extends RelativeLayout {
    /**
     * Alphas used by state changes; enableLeft/RightUtilButton and disableLeft/RightUtilButton use
     * 1 and 0.5 instead, so a button dimmed by those methods looks fainter than one dimmed here.
     */
    private static final float STATE_ENABLE_ALPHA = 1.0f;
    private static final float STATE_DISABLE_ALPHA = 0.65f;

    /**
     * These flags last across state changes. The pause, end and enable routines read them again,
     * while stop, disable and setSeekbarEnabledOnly switch the utility buttons off no matter what
     * the flags hold.
     */
    private boolean isLeftUtilAvailable;
    private boolean isRightUtilAvailable;
    private RecordedVideoUtilityViewListener mListener;
    protected RecordedVideoUtilState mState;
    protected ImageButton mLeftUtilButton;
    protected ImageButton mPlayButton;
    protected ImageButton mReplayButton;
    protected ImageButton mRightUtilButton;
    protected TextView mStartTime;
    protected TextView mEndTime;

    protected View mDivider;

    protected ImageButton mAnalyticToggle;
    protected SeekBar mSeekbar;

    /**
     * The play state shows the play button unselected and pause shows it selected; the click
     * handler calls onPauseButtonClick only in play and onPlayButtonClick in any other state.
     */
    public enum RecordedVideoUtilState {
        play,
        pause,
        enable,
        disable,
        end,
        stop
    }

    public RecordedVideoUtilityView(Context context) {
        super(context);
        commonInit(context);
    }
    public RecordedVideoUtilityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public void setListener(RecordedVideoUtilityViewListener recordedVideoUtilityViewListener) {
        mListener = recordedVideoUtilityViewListener;
    }

    /**
     * A repeated state is ignored, so the strip is not reapplied even if setSeekbarEnabledOnly or
     * a public updateButtonDrawablesFor method has changed the buttons since.
     */
    public void setState(RecordedVideoUtilState state) {
        if (state != mState) {
            mState = state;

            configureButtonStripWithState(state);
        }
    }

    public void setProgress(int progress) {
        mSeekbar.setProgress(progress);
    }

    public int getProgress() {
        return mSeekbar.getProgress();
    }

    public void setMaxSeekBarValue(int maxSeekBarValue) {
        mSeekbar.setMax(maxSeekBarValue);
    }

    public int getMaxSeekBarValue() {
        return mSeekbar.getMax();
    }

    public RecordedVideoUtilState getState() {
        return mState;
    }

    public void updateEndTimeLabel(String videoLength) {
        mEndTime.setText(videoLength);
    }

    public void updateStartTimeLabel(String videoLength) {
        mStartTime.setText(videoLength);
    }

    /**
     * Enables the button at once whatever the current state, so calling it during stop or disable
     * makes the button usable until the next state change.
     */
    public void enableLeftUtilButton() {
        isLeftUtilAvailable = true;
        mLeftUtilButton.setEnabled(true);
        mLeftUtilButton.setAlpha(1f);
    }

    public void enableRightUtilButton() {
        isRightUtilAvailable = true;
        mRightUtilButton.setEnabled(true);
        mRightUtilButton.setAlpha(1f);
    }

    public void videoAnalyticButton_On() {
        mAnalyticToggle.setSelected(true);
    }

    public void disableLeftUtilButton() {
        isLeftUtilAvailable = false;
        mLeftUtilButton.setEnabled(false);
        mLeftUtilButton.setAlpha(0.5f);
    }

    public void disableRightUtilButton() {
        isRightUtilAvailable = false;
        mRightUtilButton.setEnabled(false);
        mRightUtilButton.setAlpha(0.5f);
    }

    public void videoAnalyticButton_Off() {
        mAnalyticToggle.setSelected(false);
    }

    /**
     * mState must be set before initializeViews, because that method applies
     * configureButtonStripWithState(mState); the flags set afterwards equal Java's default of
     * false.
     */
    private void commonInit(Context context) {
        mState = RecordedVideoUtilState.pause;
        initializeViews(context);
        initializeListeners();
        isLeftUtilAvailable = false;
        isRightUtilAvailable = false;

    }

    /**
     * Acts only on false: it pins the end-time label to the parent's end edge and hides the toggle
     * and divider. A later call with true does not bring them back.
     */
    public void setAnalyticToggleVisibility(boolean isAvailable) {
        if (!isAvailable) {
            LayoutParams params = (LayoutParams)mEndTime.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            mEndTime.setLayoutParams(params);

            mAnalyticToggle.setVisibility(GONE);
            mDivider.setVisibility(GONE);
        }
    }

    /**
     * configureSeekbar reads the ids of mStartTime and mEndTime, so it has to run after the
     * lookups.
     */
    private void initializeViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_recorded_video_utility, this, true);

        mLeftUtilButton = findViewById(R.id.view_recorded_util_btn_left);
        mPlayButton = findViewById(R.id.view_recorded_util_btn_play);
        mReplayButton = findViewById(R.id.view_recroded_util_btn_replay);
        mRightUtilButton = findViewById(R.id.view_recorded_util_btn_right);
        mStartTime = findViewById(R.id.view_recorded_util_textview_start_time);
        mEndTime = findViewById(R.id.view_recorded_util_textview_end_time);
        mAnalyticToggle = findViewById(R.id.view_recorded_util_button_analytic);
        mSeekbar = findViewById(R.id.view_recorded_util_seekbar);

        mDivider = findViewById(R.id.divider);

        configureSeekbar(context, mSeekbar);
        configureButtonStripWithState(mState);
    }

    /**
     * Replaces the seek bar's layout params so it sits between the two time labels, centred
     * vertically. Its height fills the parent on API 23 and later and wraps its content on older
     * versions. The padding comes from a dimension in pixels and is truncated to int.
     */
    private void configureSeekbar(Context context, SeekBar sk) {
        LayoutParams lp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } else {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        float horizontalPaddingInPx = context.getResources().getDimension(R.dimen.view_recorded_utility_toolbar_seekbar_horizontal_padding);

        lp.addRule(RelativeLayout.RIGHT_OF, mStartTime.getId());
        lp.addRule(RelativeLayout.LEFT_OF, mEndTime.getId());
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        sk.setLayoutParams(lp);
        sk.setPadding((int)horizontalPaddingInPx, 0, (int)horizontalPaddingInPx, 0);
    }

    private void configureButtonStripWithState(RecordedVideoUtilState state) {
        switch (state) {
            case play:
                updateButtonDrawablesForStatePlay();
                break;
            case pause:
                updateButtonDrawablesForStatePause();
                break;
            case enable:
                updateButtonDrawablesForStateEnable();
                break;
            case disable:
                updateButtonDrawablesForStateDisable();
                break;
            case end:
                updateButtonDrawablesForStateEnd();
                break;
            case stop:
                updateButtonDrawablesForStateStop();
                break;
            // All six enum values have cases, so this fallback applies only to a value outside
            // them.
            default:
                updateButtonDrawablesForStateDisable();
                break;
        }
    }

    /**
     * Leaves the utility buttons and the toolbar's own alpha as they were.
     */
    private void updateButtonDrawablesForStatePlay() {
        mPlayButton.setSelected(false);
        mPlayButton.setEnabled(true);
        mPlayButton.setVisibility(VISIBLE);
        mPlayButton.setAlpha(1);

        mReplayButton.setEnabled(false);
        mReplayButton.setVisibility(INVISIBLE);
    }

    /**
     * This routine also applies the utility buttons' availability and alpha.
     */
    private void updateButtonDrawablesForStatePause() {
        mPlayButton.setSelected(true);
        mPlayButton.setEnabled(true);
        mPlayButton.setVisibility(VISIBLE);
        mPlayButton.setAlpha(1);

        mReplayButton.setEnabled(false);
        mReplayButton.setVisibility(INVISIBLE);

        mLeftUtilButton.setEnabled(isLeftUtilAvailable);
        mRightUtilButton.setEnabled(isRightUtilAvailable);
        mLeftUtilButton.setAlpha(isLeftUtilAvailable ? STATE_ENABLE_ALPHA : STATE_DISABLE_ALPHA);
        mRightUtilButton.setAlpha(isRightUtilAvailable ? STATE_ENABLE_ALPHA : STATE_DISABLE_ALPHA);
    }

    /**
     * Hides play and shows replay; the utility buttons get their enabled flags but keep their
     * current alpha.
     */
    public void updateButtonDrawablesForStateEnd() {
        this.setAlpha(1);
        mPlayButton.setSelected(true);
        mPlayButton.setEnabled(false);
        mPlayButton.setVisibility(INVISIBLE);

        mSeekbar.setEnabled(true);

        mLeftUtilButton.setEnabled(isLeftUtilAvailable);
        mRightUtilButton.setEnabled(isRightUtilAvailable);

        mReplayButton.setEnabled(true);
        mReplayButton.setVisibility(VISIBLE);
    }

    /**
     * Play stays visible but dimmed and disabled, and the seek bar stays usable.
     */
    public void updateButtonDrawablesForStateStop() {
        this.setAlpha(1);
        mPlayButton.setSelected(true);
        mPlayButton.setEnabled(false);
        mPlayButton.setVisibility(VISIBLE);
        mPlayButton.setAlpha(STATE_DISABLE_ALPHA);

        mReplayButton.setEnabled(false);
        mReplayButton.setVisibility(INVISIBLE);

        mSeekbar.setEnabled(true);

        mLeftUtilButton.setEnabled(false);
        mLeftUtilButton.setAlpha(STATE_DISABLE_ALPHA);
        mRightUtilButton.setEnabled(false);
        mRightUtilButton.setAlpha(STATE_DISABLE_ALPHA);
    }

    /**
     * Dims the whole toolbar through the view's alpha; replay and the analytics toggle are left
     * unchanged.
     */
    public void updateButtonDrawablesForStateDisable() {
        this.setAlpha(STATE_DISABLE_ALPHA);
        mLeftUtilButton.setEnabled(false);
        mRightUtilButton.setEnabled(false);
        mPlayButton.setEnabled(false);
        mSeekbar.setEnabled(false);
    }

    /**
     * Restores the toolbar alpha but does not change visibility or replay.
     */
    public void updateButtonDrawablesForStateEnable() {
        this.setAlpha(STATE_ENABLE_ALPHA);

        mLeftUtilButton.setEnabled(isLeftUtilAvailable);
        mRightUtilButton.setEnabled(isRightUtilAvailable);
        mPlayButton.setEnabled(true);

        mSeekbar.setEnabled(true);
    }

    /**
     * This is not a state and does not change mState, so a later setState with the unchanged state
     * will not undo it.
     */
    public void setSeekbarEnabledOnly() {
        this.setAlpha(STATE_ENABLE_ALPHA);

        mPlayButton.setEnabled(false);
        mPlayButton.setAlpha(STATE_DISABLE_ALPHA);

        mReplayButton.setEnabled(false);
        mReplayButton.setAlpha(STATE_DISABLE_ALPHA);

        mSeekbar.setEnabled(true);

        mLeftUtilButton.setEnabled(false);
        mLeftUtilButton.setAlpha(STATE_DISABLE_ALPHA);
        mRightUtilButton.setEnabled(false);
        mRightUtilButton.setAlpha(STATE_DISABLE_ALPHA);
    }

    /**
     * These handlers call mListener without a null check, so setListener must run before the user
     * can tap any control.
     */
    private void initializeListeners() {
        mLeftUtilButton.setOnClickListener((v) -> {
            mListener.onLeftUtilButtonClick(v);
        });

        mPlayButton.setOnClickListener((v) -> {
            if (RecordedVideoUtilState.play == mState) {
                mListener.onPauseButtonClick(v);
            } else {
                mListener.onPlayButtonClick(v);
            }
        });

        mReplayButton.setOnClickListener((v) -> {
            mListener.onReplayButtonClick(v);
        });

        mRightUtilButton.setOnClickListener((v) -> {
            mListener.onRightUtilButtonClick(v);
        });

        mAnalyticToggle.setOnClickListener((v) -> {
            mListener.onVideoAnalyticButtonClick(v);
        });

        // fromUser separates user drags from setProgress calls.
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mListener.onProgressChanged(progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mListener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mListener.onStopTrackingTouch(seekBar);
            }
        });

        // Consume all touches so they don't reach views underneath
        setOnTouchListener((view, motionEvent) -> true);
    }
}
