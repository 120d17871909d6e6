/*
 * Wraps a TimelineView and turns touch drags and pinch gestures into timeline scrolling and
 * zooming, reporting each change to a RecordedTimelineListener. Callers first set the record
 * period and the start/end times. setTimelineStartEndTime stores the zoom scale, gives the inner
 * view a visible span of DURATION_DEFAULT divided by that scale, and fires the initializing
 * callback. During playback setTimestamp moves the timeline to the current time, while gestures
 * move it by finger movement. mSaveScale is shared by setup, error display and pinch handling, and
 * label updates are posted through MainController with the codec appended when one is set.
 */
package com.obtetra.acc_mobile.commons.stream;

import android.content.Context;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.TimelineView;
import com.obtetra.acc_mobile.data.objects.Timeline.Timeline;
import com.obtetra.acc_mobile.data.objects.Timeline.TimelineRecord;
import com.obtetra.acc_mobile.utils.Util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class RecordedTimelineView extends ConstraintLayout {
    /**
     * Visible span at scale 1, in milliseconds: 60 * 30 * 1000 = 1,800,000 ms, or 30 minutes; at
     * scale 2 the span is 900,000 ms.
     */
    private static final int DURATION_DEFAULT = 60 * 30 * 1000;
    /**
     * Gesture modes kept in mMode; ACTION_MOVE scrolls the timeline only in DRAG.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    /**
     * May be null; every call site checks it before calling.
     */
    private RecordedTimelineListener mListener;

    protected ImageButton mAnalyticToggle;
    protected ImageButton mCalendarToggle;
    private TextView mCurrentTimestamp;
    private TimelineView mCustomView;
    /**
     * When non-empty, it is appended in brackets after the timestamp label text.
     */
    private String currentCodec;

    /**
     * Last finger x used for incremental drag deltas, updated on each DRAG move.
     */
    private float oldX;
    private float oldY;

    /**
     * Zoom factor, set to 1 in commonInit; DURATION_DEFAULT is divided by it to get the visible
     * span, and onScale keeps it between 1/30 and 48.
     */
    private float mSaveScale;
    private int mMode = NONE;
    private ScaleGestureDetector mScaleDetector;

    /**
     * isInitial is true when sent from handleTimelineInitializing and false when sent from
     * handleTimelineUpdating.
     */
    public interface RecordedTimelineListener {
        void onCalendarToggleTapped();

        void onAnalyticsToggleTapped(View view);

        void onTimelineInitializing(long pointedTime, boolean hasRecording, boolean isInitial, int duration,
                                    int markerUnit, float save_scale);

        void onTimelineUpdating(long pointedTime, boolean hasRecording, boolean isInitial, int duration,
                                int markerUnit, float save_scale, float deltaTime);

        void onTimelineAutoUpdating(long pointedTimeMilli, int duration, int markerUnit);

        void onTimelineUpdateStart(long pointedTimeMilli);

        void onTimelineUpdateComplete(long pointedTimeMilli);
    }

    public RecordedTimelineView(Context context) {
        super(context);
        commonInit(context);
    }

    public RecordedTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public RecordedTimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit(context);
    }

    public void setListener(RecordedTimelineListener listener) {
        mListener = listener;
    }

    public void setTimelineRecordPeriod(TimelineRecord timelineRecord, Timeline.Storage storage) {
        mCustomView.setTimelineRecordPeriod(timelineRecord, storage);
    }

    /**
     * The scale is stored before the inner view is configured so that later pinch steps start from
     * it. The view is repositioned only when pointedTime and duration are both non-zero, and the
     * callback then reports the view's resulting pointed time. A zero save_scale makes the float
     * division infinite, which the cast turns into Long.MAX_VALUE.
     */
    public void setTimelineStartEndTime(long initialStartTime, long startTime, long endTime, long pointedTime, long duration, float save_scale, boolean fromLive) {
        mSaveScale = save_scale;
        mCustomView.setTimelineInfo(initialStartTime,startTime, endTime, (long) (DURATION_DEFAULT / save_scale), fromLive);
        if (pointedTime != 0 && duration != 0) {
            mCustomView.updateTimeline(pointedTime, duration);
        }
        handleTimelineInitializing();
    }

    /**
     * Same setup as setTimelineStartEndTime, but it keeps the current mSaveScale and sends no
     * callback and no label update.
     */
    public void showErrorState(long initialStartTime, long startTime, long endTime, long pointedTime, long duration, boolean fromLive) {
        mCustomView.setTimelineInfo(initialStartTime, startTime, endTime, (long) (DURATION_DEFAULT / mSaveScale), fromLive);
        if (pointedTime != 0 && duration != 0) {
            mCustomView.updateTimeline(pointedTime, duration);
        }
    }

    public void setCodec(String codecString) {
        currentCodec = codecString;
    }

    /**
     * Turns the gap between the playback time and the view's pointed time into a distance by
     * dividing by time per distance; for example, a 2,000 ms gap at 100 ms per unit gives a deltaX
     * of 20.
     */
    public void setTimestamp(long timeMS) {
        updateTimestampLabel(timeMS);

        long thisCurrentTime = (timeMS - mCustomView.getPointedTime());
        double t = thisCurrentTime / mCustomView.getTimePerDistance();
        mCustomView.setDeltaX((float) t);

        handleTimelineAudoUpdating(timeMS);
    }

    public void updateEndTime(long endtime) {
        mCustomView.updateEndTime(endtime);
    }

    public void videoAnalyticButton_On() {
        mAnalyticToggle.setSelected(true);
    }

    public void videoAnalyticButton_Off() {
        mAnalyticToggle.setSelected(false);
    }

    public void setAnalyticToggleVisibility(boolean isAvailable) {
        if (isAvailable) {
            mAnalyticToggle.setVisibility(VISIBLE);
        } else {
            mAnalyticToggle.setVisibility(GONE);
        }
    }

    /**
     * The layout must be inflated into this view before the findViewById lookups. The touch
     * listener goes on the inner TimelineView, so drags and pinches on it are handled here.
     */
    private void commonInit(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_recorded_timeline, this, true);

        mCurrentTimestamp = findViewById(R.id.current_time_label);
        mCustomView = findViewById(R.id.timeline_scale_container);

        mAnalyticToggle = findViewById(R.id.view_recorded_util_button_analytic);
        mCalendarToggle = findViewById(R.id.view_recorded_util_button_calendar);

        mAnalyticToggle.setOnClickListener(configureVideoAnalyticToggleTapListener());
        mCalendarToggle.setOnClickListener(configureCalendarToggleTapListener());
        mCustomView.setOnTouchListener(configureOnTouchListener());

        mScaleDetector = new ScaleGestureDetector(context, new TimelineOnScaleListener());
        mSaveScale = 1;
    }

    private View.OnClickListener configureVideoAnalyticToggleTapListener() {
        return view -> {
            if (mListener != null) {
                mListener.onAnalyticsToggleTapped(mAnalyticToggle);
            }
        };
    }

    private View.OnClickListener configureCalendarToggleTapListener() {
        return view -> {
            if (mListener != null) {
                mListener.onCalendarToggleTapped();
            }
        };
    }

    /**
     * Applies pinch zoom by multiplying mSaveScale and re-spanning the inner view around its
     * current pointed time.
     */
    private class TimelineOnScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            // The candidate scale is checked before it is applied; for example, at scale 40 a
            // factor of 1.5 gives 60, which is above 48, so that step is dropped but still
            // reported as handled.
            float newScale = mSaveScale * mScaleFactor;

            // TODO: Find a way to fix the zoom levels
            float minScale = 0.5f / 15;
            // The bounds give the widest span as 1,800,000 / (0.5/15) = 54,000,000 ms and the
            // narrowest as 1,800,000 / 48 = 37,500 ms.
            float maxScale = 24 * 2;

            if (newScale < minScale || newScale > maxScale) {
                return true;
            }

            mSaveScale *= mScaleFactor;

            // Keeps the same pointed time with the new span, redraws, and then reports the zoom
            // with a zero delta.
            mCustomView.updateTimeline(mCustomView.getPointedTime(), (long) (DURATION_DEFAULT / mSaveScale));
            mCustomView.invalidate();

            handleTimelineUpdating(0);

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }

    }

    /**
     * Each event goes to the scale detector first and fires onTimelineUpdateStart, moves included,
     * so the listener receives update-start many times per gesture. Returning true consumes every
     * event.
     */
    private View.OnTouchListener configureOnTouchListener() {
        return (view, motionEvent) -> {
            mScaleDetector.onTouchEvent(motionEvent);
            handleTimelineUpdateStart(mCustomView.getPointedTime());

            PointF curr = new PointF(motionEvent.getX(), motionEvent.getY());
            int action = motionEvent.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    oldX = motionEvent.getX();
                    oldY = motionEvent.getY();
                    curr.set(oldX, oldY);
                    mMode = DRAG;
                    break;

                // A second finger switches to ZOOM so that moves stop dragging while the detector
                // scales. After ACTION_POINTER_UP the mode is NONE, and the remaining finger does
                // not drag again until a new ACTION_DOWN.
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldX = motionEvent.getX();
                    oldY = motionEvent.getY();
                    curr.set(oldX, oldY);
                    mMode = ZOOM;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    mMode = NONE;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mMode == DRAG) {
                        // The delta is previous x minus current x, so moving the finger left is
                        // positive; for example, moving from 300 to 280 gives 20.
                        float delta = oldX - motionEvent.getX();
                        if (delta != 0) {
                            mCustomView.setDeltaX(delta);
                            handleTimelineUpdating(delta);
                        }
                        oldX = motionEvent.getX();
                    }
                    break;

                // Reports the pointed time as it stands after the drag or pinch.
                case MotionEvent.ACTION_UP:
                    mMode = NONE;
                    handleTimelineUpdateComplete();
                    break;
            }
            return true;
        };
    }

    private void handleTimelineInitializing() {
        long time = mCustomView.getPointedTime();
        updateTimestampLabel(time);

        if (mListener != null) {
            mListener.onTimelineInitializing(time, mCustomView.hasRecording(), true, mCustomView.getDuration(), mCustomView.getMarkerUnit(), mSaveScale);
        }
    }

    private void handleTimelineUpdateStart(long pointedTimeMilli) {
        if (mListener != null) {
            mListener.onTimelineUpdateStart(pointedTimeMilli);
        }
    }

    private void handleTimelineUpdating(float deltaTime) {
        long time = mCustomView.getPointedTime();
        updateTimestampLabel(time);

        if (mListener != null) {
            mListener.onTimelineUpdating(time, mCustomView.hasRecording(), false, mCustomView.getDuration(), mCustomView.getMarkerUnit(), mSaveScale, deltaTime);
        }
    }

    private void handleTimelineAudoUpdating(long currentTimeMilli) {
        if (mListener != null) {
            mListener.onTimelineAutoUpdating(currentTimeMilli, mCustomView.getDuration(), mCustomView.getMarkerUnit());
        }
    }

    private void handleTimelineUpdateComplete() {
        long pointedTimeMilli = mCustomView.getPointedTime();

        if (mListener != null) {
            mListener.onTimelineUpdateComplete(pointedTimeMilli);
        }
    }

    /**
     * The label text is built on the posted task, so currentCodec is read when the task runs, not
     * when this method is called. With a codec set the text is the timestamp, a space and the
     * codec in brackets.
     */
    private void updateTimestampLabel(long timeMs) {
        MainController.Companion.getInstance().postOnMainThread(() -> {
            DateTime date = new DateTime(timeMs, DateTimeZone.getDefault());
            String timestamp = Util.getVideoTimeStampFromDateTime(date);
            String textToDisplay;

            if (!TextUtils.isEmpty(currentCodec)) {
                textToDisplay = timestamp + " [" + currentCodec + "]";
            }
            else {
                textToDisplay = timestamp;
            }

            mCurrentTimestamp.setText(textToDisplay);
        });
    }
}
