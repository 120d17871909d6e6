/*
 * Overlays focus feedback on a video image and turns touch events passed to handleTouch into
 * Listener callbacks. Each touch starts as a tap. Moving beyond the tolerance makes it a box draw.
 * Holding still for the long-press delay in CONTINUOUS mode makes it a drag, shown as a circle
 * with a direction line. Handler-posted runnables time the long press and the box confirmation,
 * and the gesture mode they set also decides what onDraw paints. The caller reports focus results
 * back through the success and fail methods, which recolor the shape and, for taps and boxes,
 * drive the animators.
 */
package com.obtetra.acc_mobile.commons;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.obtetra.acc_mobile.R;

/**
 *  Draws focus feedback for PTZ touch gestures and reports the gestures to a {@link Listener}.
 */
public class PTZManualControlView extends AppCompatImageView {
    /**
     * Tap and box callbacks receive new objects shifted by the caller's offset. The drag callback
     * receives the view's own center and destination PointF fields, which the view keeps changing
     * on later move events.
     */
    public interface Listener {

        /**
         * A tap-to-focus event has occurred.
         *
         * @param tapCoordinate PointF
         *          The tap coordinates shifted by the content offset.
         */
        void onTapToFocus(PointF tapCoordinate);

        /**
         * user has drawn and confirmed a region of interest to focus on.
         * @param regionOfInterest RectF
         *          The drawn box shifted by the content offset.
         */
        void onROIFocus(RectF regionOfInterest);

        /**
         * user is dragging along a direction from the point where the long press started
         */
        void onDragToFocusBegin(PointF from, PointF to);

        /**
         * user released the drag and no longer moving along the direction
         */
        void onDragToFocusEnd();
    }

    /**
     * movement support type
     */
    public enum MovementSupportType {
        /**
         * disables the use of this view for any touch movement.
         */
        NONE,
        /**
         * Only this value lets the long-press runnable switch a gesture into DRAG_TO_FOCUS.
         */
        CONTINUOUS,
        /**
         * No shown code checks for this value: taps and boxes work as usual, but a long press
         * never becomes a drag.
         */
        RELATIVE
    }

    /**
     * gesture type that determines what type of movement it is
     */
    public enum GestureMode {
        /**
         * onTapToFocus callbacks are triggered every time the user releases from tapping.
         */
        TAP_TO_FOCUS,
        /**
         * onROIFocus callbacks are triggered when the user releases from drawing a confirmed rectangle.
         */
        DRAW_TO_FOCUS,
        /**
         * onDragToFocusBegin callbacks are triggered on each move until the user releases from drag
         */
        DRAG_TO_FOCUS,
    }

    /**
     * Radii are in the same pixel units as the touch coordinates, because onDraw uses them
     * directly with event positions.
     */
    private static final int TAP_CIRCLE_RADIUS_DEFAULT = 40;
    private static final int DRAG_CRICLE_RADIUS_DEFAULT = 180;

    /**
     * These hold color resource IDs, not color values; they are resolved through
     * getResources().getColor at each use.
     */
    private static final int FOCUS_CIRCLE_COLOR_DEFAULT = R.color.ptz_focus_white;
    private static final int FOCUS_CIRCLE_COLOR_RESULT_SUCCESS = R.color.ptz_focus_green;
    private static final int FOCUS_CIRCLE_COLOR_RESULT_FAIL = R.color.ptz_focus_red;
    /**
     * The tap result animation shrinks the circle from the default radius of 40 to 30.
     */
    private static final int FOCUS_CIRCLE_RADIUS_RESULT = 30;
    private static final int FOCUS_CIRCLE_ANIMATION_DURATION = 400;
    private static final int FOCUS_CIRCLE_FADE_OUT_DURATION = 1000;
    private static final int FOCUS_CIRCLE_BLINK_DURATION = 200;
    private static final float FOCUS_VIEW_STROKE_WIDTH = 7;

    /**
     * Compared against the previous move event rather than the start point, so slow steady motion
     * can still count as holding still.
     */
    private static final int FOCUS_TAP_MOVEMENT_TOLERANCE = 15;
    /**
     * Compared against the touch-down point on each axis separately, to decide whether a release
     * is a click.
     */
    private static final float FOCUS_CLICK_THRESHOLD = 20.0f;

    private static final int FOCUS_LONG_TAP_THRESHOLD = 1000; // in milliseconds
    /**
     * The box is confirmed only after this long with no move beyond the tolerance.
     */
    private static final int FOCUS_BOX_DRAG_CONFIRM_THRESHOLD = 500; // in milliseconds

    /**
     * commonInit sets this to NONE, so handleTouch ignores every event until
     * setMovementSupportType is called.
     */
    private MovementSupportType mMovementSupportType;

    private Listener mListener;

    // region properties for rendering
    private Paint mCircleTapPaint;
    private int mCircleTapColor;
    private int mCircleTapResultColor;
    private float mCircleTapRadius;
    /**
     * Written by both the blinking processing animator and the fading result animator.
     */
    private int mCircleTapAlpha;
    /**
     * Null means onDraw paints no tap circle.
     */
    private PointF mCircleTapCoordinate;

    private Paint mCircleDragPaint;
    private Paint mDirectionPointerPaint;
    private int mCircleDragColor;
    private float mCircleDragRadius;
    private int mCircleDragAlpha;
    private int mDirectionPointerAlpha;
    private PointF mCircleDragCenter;
    private PointF mCircleDragDestination;

    private Paint mBoxPaint;
    private int mBoxColor;
    private int mBoxAlpha;
    private RectF mBoxRect;
    // endregion

    private RectF mVideoContentRect;

    private ValueAnimator mTapToFocusProcessingAnimator;
    private AnimatorSet mTapToFocusResultAnimator;
    private ValueAnimator mROIToFocusResultAnimator;
    private ValueAnimator mDragToFocusProcessingAnimator;

    /**
     * Besides routing touch events, this also selects the single shape that onDraw paints.
     */
    private GestureMode mGestureMode; // tap or draw or drag
    private PointF mPreviousPoint; // last touch point, to detect holding still
    private PointF mStartingPoint; // for drawing

    /**
     * Set only by mContinuousMovementRunnable, and reset on touch down and on every real movement.
     */
    private boolean isROIConfirmed; // when users hold still, definition based on threshold

    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * view; both runnables run there.
     */
    final Handler handler = new Handler();

    // region constructors

    public PTZManualControlView(Context context) {
        super(context);
        commonInit();
    }

    public PTZManualControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public PTZManualControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    // endregion

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    public void setMovementSupportType(MovementSupportType type) {
        mMovementSupportType = type;
    }

    // region public api
    public void tapToFocusSuccess() {
        // Only the color is stored here. Cancelling the processing animator fires its cancel
        // listener, which starts the result animator, and that animator applies this color when
        // its radius shrink ends.
        mCircleTapResultColor = getResources().getColor(FOCUS_CIRCLE_COLOR_RESULT_SUCCESS);
        mTapToFocusProcessingAnimator.cancel();
    }

    public void tapToFocusFail() {
        mCircleTapResultColor = getResources().getColor(FOCUS_CIRCLE_COLOR_RESULT_FAIL);
        mTapToFocusProcessingAnimator.cancel();
    }

    public void roiToFocusSuccess() {
        mBoxColor = getResources().getColor(FOCUS_CIRCLE_COLOR_RESULT_SUCCESS);
        // Fades the box from full alpha to zero over one second; the end listener then resets the
        // color to white.
        mROIToFocusResultAnimator.start();
    }

    public void roiToFocusFail() {
        mBoxColor = getResources().getColor(FOCUS_CIRCLE_COLOR_RESULT_FAIL);
        mROIToFocusResultAnimator.start();
    }

    public void dragToFocusSuccess() {
        // No animator is started here, so the new color shows on the next redraw, for example the
        // next frame of the pulsing drag animator.
        mCircleDragColor = getResources().getColor(FOCUS_CIRCLE_COLOR_RESULT_SUCCESS);
    }

    public void dragToFocusFail() {
        mCircleDragColor = getResources().getColor(FOCUS_CIRCLE_COLOR_RESULT_FAIL);
    }

    /**
     * The caller must forward each touch event. The offset is added only to coordinates handed to
     * the listener; drawing uses the raw event positions. Multi-touch pointer actions match none
     * of the branches and are ignored.
     */
    public void handleTouch(MotionEvent e, RectF videoContentRect, PointF offset) {
        if (MovementSupportType.NONE == mMovementSupportType)
            return;

        mVideoContentRect = videoContentRect;
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // initialize data used to render focus states
            mGestureMode = GestureMode.TAP_TO_FOCUS;
            isROIConfirmed = false;
            mBoxRect.set(0, 0, 0, 0);
            // This timer is removed on any real movement or on release, so it only fires when the
            // finger stays put for a full second.
            handler.postDelayed(mLongPressRunnable, FOCUS_LONG_TAP_THRESHOLD); // begin timing for Drag-To-Focus

            mStartingPoint.set(e.getX(), e.getY());
            mPreviousPoint.set(e.getX(), e.getY());
            mCircleTapCoordinate = null;
            mCircleDragCenter.set(e.getX(), e.getY());
            mCircleDragDestination.set(e.getX(), e.getY());
            mCircleDragColor = getResources().getColor(R.color.ptz_focus_white);
            mCircleDragAlpha = 255;
            mDirectionPointerAlpha = 255;

        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // Example: previous point (100,100) and current point (110,105) differ by 10 and 5,
            // both under 15, so the finger counts as still.
            boolean isSameX = (Math.abs(e.getX() - mPreviousPoint.x) < FOCUS_TAP_MOVEMENT_TOLERANCE);// is not moving in x axis
            boolean isSameY = (Math.abs(e.getY() - mPreviousPoint.y) < FOCUS_TAP_MOVEMENT_TOLERANCE);// is not moving in y axis
            mPreviousPoint.set(e.getX(), e.getY());

            // In this branch the box-confirmation timer keeps running. Before any real movement
            // the mode is still TAP, so the box updated below is not yet drawn.
            if (isSameX && isSameY) { // is not moving in both x y axis
                if (mGestureMode == GestureMode.DRAG_TO_FOCUS) {
                    mCircleDragDestination.set(e.getX(), e.getY());
                    handleDragToFocusBegin();
                } else {
                    // The start point may lie on either side of the finger. Example: start
                    // (200,50) with finger at (120,90) gives left 120, right 200, top 50, bottom
                    // 90.
                    float left = mStartingPoint.x >= e.getX() ? e.getX() : mStartingPoint.x;
                    float right = mStartingPoint.x >= e.getX() ? mStartingPoint.x : e.getX();
                    float top = mStartingPoint.y >= e.getY() ? e.getY() : mStartingPoint.y;
                    float bottom = mStartingPoint.y >= e.getY() ? mStartingPoint.y : e.getY();
                    mBoxRect.set(left, top, right, bottom);
                    invalidate();
                }
            } else { // is moving
                // The confirmation timer restarts on every real movement, so a box is confirmed
                // only after the finger rests for 500 ms. Removing the long-press timer means any
                // early movement rules out a drag.
                isROIConfirmed = false;
                handler.removeCallbacks(mContinuousMovementRunnable);
                handler.postDelayed(mContinuousMovementRunnable, FOCUS_BOX_DRAG_CONFIRM_THRESHOLD);
                handler.removeCallbacks(mLongPressRunnable);

                if (mGestureMode == GestureMode.DRAG_TO_FOCUS) {
                    mCircleDragDestination.set(e.getX(), e.getY());
                    handleDragToFocusBegin();
                } else {
                    // The first real movement out of tap mode commits the gesture to a box. The
                    // box is drawn at partial alpha until it is confirmed.
                    mGestureMode = GestureMode.DRAW_TO_FOCUS;
                    float left = mStartingPoint.x >= e.getX() ? e.getX() : mStartingPoint.x;
                    float right = mStartingPoint.x >= e.getX() ? mStartingPoint.x : e.getX();
                    float top = mStartingPoint.y >= e.getY() ? e.getY() : mStartingPoint.y;
                    float bottom = mStartingPoint.y >= e.getY() ? mStartingPoint.y : e.getY();
                    mBoxRect.set(left, top, right, bottom);
                    mBoxAlpha = 130;
                    invalidate();
                }
            }
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            // Clears both timers so that neither can change the mode or the confirmation after
            // release.
            handler.removeCallbacks(mLongPressRunnable);
            handler.removeCallbacks(mContinuousMovementRunnable);

            switch (mGestureMode) {
                case TAP_TO_FOCUS:
                    // Checked against the start point, because several small moves can each stay
                    // under the move tolerance yet add up. Example: down (100,100), up (115,118)
                    // gives 15 and 18, both within 20, so it is a click.
                    float differenceX = Math.abs(e.getX() - mStartingPoint.x);
                    float differenceY = Math.abs(e.getY() - mStartingPoint.y);
                    boolean isClick = (FOCUS_CLICK_THRESHOLD >= differenceX) && (FOCUS_CLICK_THRESHOLD >= differenceY);

                    boolean isInBounds = (e.getY() >= videoContentRect.top && e.getY() <= videoContentRect.bottom)
                            && (e.getX() >= videoContentRect.left && e.getX() <= videoContentRect.right);
                    // With no listener set, neither the callback nor the tap circle animation
                    // happens.
                    if (isClick && isInBounds)
                        if (mListener != null) {
                            mListener.onTapToFocus(new PointF(e.getX() + offset.x, e.getY() + offset.y));
                            handleTapToFocus(e);
                        }
                    break;
                case DRAW_TO_FOCUS:
                    mCircleTapCoordinate = null;

                    // An unconfirmed box is hidden by setting alpha 0, and nothing is reported.
                    if (isROIConfirmed) {
                        mBoxAlpha = 255;
                        invalidate();
                        handleROIFocus(
                                new RectF(
                                        mBoxRect.left + offset.x,
                                        mBoxRect.top + offset.y,
                                        mBoxRect.right + offset.x,
                                        mBoxRect.bottom + offset.y));
                    } else {
                        mBoxAlpha = 0;
                        invalidate();
                    }
                    break;
                case DRAG_TO_FOCUS:
                    // The mode stays DRAG_TO_FOCUS until the next touch down, so onDraw keeps
                    // painting the circle, now at alpha 0.
                    handleDragToFocusEnd();
                    break;
                default:
                    break;
            }
        }
    }
    // endregion

    // region initialization
    private void commonInit() {
        mCircleTapPaint = new Paint();
        mCircleTapPaint.setStrokeWidth(FOCUS_VIEW_STROKE_WIDTH);
        mCircleTapPaint.setStyle(Paint.Style.STROKE);

        mBoxPaint = new Paint();
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(FOCUS_VIEW_STROKE_WIDTH);
        mBoxPaint.setColor(getResources().getColor(R.color.ptz_focus_white));

        mCircleDragPaint = new Paint();
        // Drag strokes use width 10, wider than the 7 used for tap circles and boxes.
        mCircleDragPaint.setStrokeWidth(10);
        mCircleDragPaint.setStyle(Paint.Style.STROKE);

        // Placeholder only; handleTouch replaces it with the caller's rectangle on each event.
        mVideoContentRect = new RectF();
        mBoxRect = new RectF();

        mCircleTapRadius = TAP_CIRCLE_RADIUS_DEFAULT;
        mCircleDragRadius = DRAG_CRICLE_RADIUS_DEFAULT;
        mCircleTapAlpha = 255;
        mCircleDragAlpha = 255;
        mDirectionPointerAlpha = 255;

        mStartingPoint = new PointF();
        mPreviousPoint = new PointF();
        mCircleDragCenter = new PointF();
        mCircleDragDestination = new PointF();

        mCircleTapColor = getResources().getColor(FOCUS_CIRCLE_COLOR_DEFAULT);
        mCircleTapResultColor = getResources().getColor(FOCUS_CIRCLE_COLOR_RESULT_SUCCESS);
        mCircleDragColor = getResources().getColor(FOCUS_CIRCLE_COLOR_DEFAULT);

        mDirectionPointerPaint = new Paint();
        mDirectionPointerPaint.setStyle(Paint.Style.STROKE);
        mDirectionPointerPaint.setStrokeWidth(10);

        mBoxColor = getResources().getColor(FOCUS_CIRCLE_COLOR_DEFAULT);

        // Animators are built once and reused. Public methods call them without null checks, so
        // commonInit must run in every constructor.
        mTapToFocusProcessingAnimator = configureTapToFocusProcessingAnimator();
        mTapToFocusResultAnimator = configureTapToFocusResultAnimatorSet();
        mROIToFocusResultAnimator = configureROIToFocusResultAnimator();
        mDragToFocusProcessingAnimator = configureDragToFocusResultAnimator();

        mGestureMode = GestureMode.TAP_TO_FOCUS;
        mMovementSupportType = MovementSupportType.NONE;
        isROIConfirmed = false;
    }

    /**
     * Pulses the drag circle alpha between 255 and 125 every 300 ms with no end, until
     * handleDragToFocusEnd cancels it. The "alpha" name only labels the holder; the value is read
     * in the update listener.
     */
    private ValueAnimator configureDragToFocusResultAnimator() {
        PropertyValuesHolder alphaHolder =
                PropertyValuesHolder.ofInt("alpha", 255, 125);
        ValueAnimator processingAnimator = new ValueAnimator();

        processingAnimator.setValues(alphaHolder);
        processingAnimator.setDuration(300);
        processingAnimator.setRepeatMode(ValueAnimator.REVERSE);
        processingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        processingAnimator.addUpdateListener(animation -> {
            mCircleDragAlpha = (Integer) animation.getAnimatedValue();
            invalidate();
        });
        return processingAnimator;
    }

    private ValueAnimator configureROIToFocusResultAnimator() {
        PropertyValuesHolder alphaHolder =
                PropertyValuesHolder.ofInt("alpha", 255, 0);
        ValueAnimator processingAnimator = new ValueAnimator();

        processingAnimator.setValues(alphaHolder);
        processingAnimator.setDuration(1000);
        processingAnimator.addUpdateListener(animation -> {
            mBoxAlpha = (Integer) animation.getAnimatedValue();
            invalidate();
        });
        processingAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Resets the color so the next box starts white.
                mBoxColor = getResources().getColor(R.color.ptz_focus_white);
            }
        });
        return processingAnimator;
    }

    private AnimatorSet configureTapToFocusResultAnimatorSet() {
        AnimatorSet animatorSet = new AnimatorSet();

        // configure radius animation
        PropertyValuesHolder radiusHolder =
                PropertyValuesHolder.ofInt("radius", TAP_CIRCLE_RADIUS_DEFAULT, FOCUS_CIRCLE_RADIUS_RESULT);
        ValueAnimator tapCircleRadiusAnimator = new ValueAnimator();
        tapCircleRadiusAnimator.setValues(radiusHolder);
        tapCircleRadiusAnimator.setInterpolator(new AnticipateOvershootInterpolator());
        tapCircleRadiusAnimator.setDuration(FOCUS_CIRCLE_ANIMATION_DURATION);
        tapCircleRadiusAnimator.addUpdateListener(animation -> {
            mCircleTapRadius = (Integer) animation.getAnimatedValue();
            invalidate();
        });
        tapCircleRadiusAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {
                // The result color appears only after the 400 ms shrink, so it shows during the
                // last 600 ms of the fade.
                mCircleTapColor = mCircleTapResultColor;
            }
        });

        // configure alpha animation
        PropertyValuesHolder alphaHolder =
                PropertyValuesHolder.ofInt("alpha", 255, 0);
        ValueAnimator circleTapFadeAnimator = new ValueAnimator();
        circleTapFadeAnimator.setValues(alphaHolder);
        circleTapFadeAnimator.setDuration(FOCUS_CIRCLE_FADE_OUT_DURATION);
        circleTapFadeAnimator.setInterpolator(new AccelerateInterpolator());
        circleTapFadeAnimator.addUpdateListener(animation -> {
            mCircleTapAlpha = (Integer) animation.getAnimatedValue();
            invalidate();
        });

        // play together
        animatorSet.playTogether(tapCircleRadiusAnimator, circleTapFadeAnimator);

        return animatorSet;
    }

    private ValueAnimator configureTapToFocusProcessingAnimator() {
        PropertyValuesHolder alphaHolder =
                PropertyValuesHolder.ofInt("alpha", 255, 0);
        ValueAnimator processingAnimator = new ValueAnimator();

        processingAnimator.setValues(alphaHolder);
        processingAnimator.setDuration(FOCUS_CIRCLE_BLINK_DURATION);
        // Reverse mode with infinite repeat makes the circle blink between 255 and 0 every 200 ms
        // until it is cancelled.
        processingAnimator.setRepeatMode(ValueAnimator.REVERSE);
        processingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        processingAnimator.setInterpolator(new AccelerateInterpolator());
        processingAnimator.addUpdateListener(animation -> {
            mCircleTapAlpha = (Integer) animation.getAnimatedValue();
            invalidate();
        });

        processingAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation, boolean isReverse) {
                // Undoes the color and radius left by a previous result animation, so each new tap
                // starts as a white circle of radius 40.
                mCircleTapColor = getResources().getColor(R.color.ptz_focus_white);
                mCircleTapRadius = TAP_CIRCLE_RADIUS_DEFAULT;
            }

            @Override
            public void onAnimationEnd(Animator animation) { }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancel is the handoff from the success and fail methods to the result animation;
                // end() does not come through here.
                mTapToFocusResultAnimator.start();
            }
        });
        return processingAnimator;
    }
    // endregion

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the current mode's shape is painted, so switching mode hides the other shapes
        // without clearing their state.
        switch (mGestureMode) {
            case TAP_TO_FOCUS:
                if (mCircleTapCoordinate != null) {
                    mCircleTapPaint.setColor(mCircleTapColor);
                    // Alpha is set after setColor because setColor also overwrites the paint's
                    // alpha with the color's own alpha.
                    mCircleTapPaint.setAlpha(mCircleTapAlpha);
                    mCircleTapPaint.setStrokeWidth(FOCUS_VIEW_STROKE_WIDTH);
                    canvas.drawCircle(mCircleTapCoordinate.x,
                            mCircleTapCoordinate.y, mCircleTapRadius,
                            mCircleTapPaint);
                }
                break;
            case DRAG_TO_FOCUS:
                mCircleDragPaint.setColor(mCircleDragColor);
                mCircleDragPaint.setAlpha(mCircleDragAlpha);
                mDirectionPointerPaint.setColor(mCircleDragColor);
                mDirectionPointerPaint.setAlpha(mDirectionPointerAlpha);

                canvas.drawCircle(
                        mCircleDragCenter.x,
                        mCircleDragCenter.y,
                        mCircleDragRadius,
                        mCircleDragPaint);
                canvas.drawLine(
                        mCircleDragCenter.x,
                        mCircleDragCenter.y,
                        mCircleDragDestination.x,
                        mCircleDragDestination.y,
                        mDirectionPointerPaint);
                break;
            case DRAW_TO_FOCUS:
                mBoxPaint.setColor(mBoxColor);
                mBoxPaint.setAlpha(mBoxAlpha);
                canvas.drawRect(mBoxRect, mBoxPaint);
                break;
            default:
                break;
        }
    }

    private void handleTapToFocus(MotionEvent e) {
        // Checks against mVideoContentRect, which is the same rectangle handleTouch just stored
        // from the caller.
        boolean isInBounds = (e.getY() >= mVideoContentRect.top && e.getY() <= mVideoContentRect.bottom)
                && (e.getX() >= mVideoContentRect.left && e.getX() <= mVideoContentRect.right);
        if (isInBounds) {
            mCircleTapCoordinate = new PointF(
                    e.getX(),
                    e.getY());

            // end() rather than cancel() stops the previous blink without firing the cancel
            // listener, so a repeat tap does not trigger a stale result animation.
            if (mTapToFocusProcessingAnimator.isRunning() || mTapToFocusProcessingAnimator.isStarted())
                mTapToFocusProcessingAnimator.end();
            mTapToFocusProcessingAnimator.start();
        }
    }

    private void handleDragToFocusBegin() {
        // The pulse starts only once per drag. The listener, however, is notified on every move
        // event, including moves while holding still.
        if (!mDragToFocusProcessingAnimator.isRunning())
            mDragToFocusProcessingAnimator.start();

        if (mListener != null)
            mListener.onDragToFocusBegin(mCircleDragCenter, mCircleDragDestination);
    }

    private void handleDragToFocusEnd() {
        mCircleTapCoordinate = null;

        mDragToFocusProcessingAnimator.cancel();
        // Both alphas drop to zero right away, because cancelling the pulse leaves the alpha at
        // whatever value it had reached.
        mCircleDragAlpha = 0;
        mDirectionPointerAlpha = 0;
        invalidate();

        if (mListener != null)
            mListener.onDragToFocusEnd();
    }

    private void handleROIFocus(RectF rectF) {
        if (mListener != null)
            mListener.onROIFocus(rectF);
    }

    Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            // In any other movement type the mode stays TAP, and the invalidate only redraws.
            if (mMovementSupportType == MovementSupportType.CONTINUOUS)
                mGestureMode = GestureMode.DRAG_TO_FOCUS;
            invalidate();
        }
    };

    Runnable mContinuousMovementRunnable = new Runnable() {
        @Override
        public void run() {
            // RectF.intersect returns true only for an overlap with positive area, so a zero-width
            // box never confirms. It also shrinks mVideoContentRect, which is the caller's object,
            // to that overlap.
            if (mVideoContentRect.intersect(mBoxRect)) {
                isROIConfirmed = true;
                mBoxAlpha = 255;
                invalidate();
            }
        }
    };
 }
