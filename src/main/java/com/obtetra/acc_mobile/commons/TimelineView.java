/*
 * Draws a scrollable horizontal time scale: coloured bars for recording periods in the lower half,
 * tick marks with time labels in the upper half, and a dark overlay past a set end time. Callers
 * give the timeline bounds with setTimelineInfo, supply periods per storage layer with
 * setTimelineRecordPeriod, and scroll by passing drag distances to setDeltaX. Layout caches the
 * view size and derives mTimePerDistance (milliseconds per pixel) from mDuration. onDraw centres
 * the visible window on mPointedTime and paints bars, then markers, then the overlay. The period
 * lists are synchronized lists, filled by the setter and read under their own lock while drawing,
 * and hasRecording is recomputed on every draw.
 */
package com.obtetra.acc_mobile.commons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.data.objects.Timeline.Timeline;
import com.obtetra.acc_mobile.data.objects.Timeline.TimelineRecord;
import com.obtetra.acc_mobile.data.objects.Timeline.TimelineRecordPeriod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Bars occupy the band from half height plus 6 px to the bottom minus 6 px; tick marks grow upward
 * from the horizontal midline.
 */
public class TimelineView extends View {

    /**
     * Default-storage bar colours; these groups are drawn after the layer 2 groups, so they paint
     * over them where periods overlap.
     */
    public static int COLOR_BAR_DEFAULT_MOTION = Color.parseColor("#A70014");
    public static int COLOR_BAR_DEFAULT_UNLOADED_RECORDING = Color.parseColor("#646464");
    public static int COLOR_BAR_DEFAULT_CONTINUOUS_RECORDING = Color.parseColor("#28B1EC");

    private static int COLOR_BAR_LAYER_2_MOTION = Color.parseColor("#A70014");
    private static int COLOR_BAR_LAYER_2_CONTINUOUS_RECORDING = Color.parseColor("#28B1EC");
    public static int COLOR_BAR_LAYER_2_UNLOADED_RECORDING = Color.parseColor("#646464");

    /**
     * Colour of the bar around mInitialStartTime, drawn last in drawBars so it sits on top of
     * every other bar.
     */
    public static int COLOR_BAR_CURRENT_EVENT = Color.parseColor("#FF0000");
    /**
     * ARGB with alpha 0x80, so minor ticks are a half-transparent shade of the opaque colour used
     * for every fifth tick.
     */
    private static int COLOR_SCALE_MIN = Color.parseColor("#800094FF");
    private static int COLOR_SCALE_MAX = Color.parseColor("#0094FF");
    /**
     * Black with alpha 0x99, dimming whatever lies beyond mInitialEndTime.
     */
    private static int COLOR_OVERLAY = Color.parseColor("#99000000");
    private static int COLOR_FONT = Color.parseColor("#FFFFFF");

    /**
     * Translucent colour for the diagonal stripes drawn with the 14 px stroke of mPaintStrips.
     */
    private static int COLOR_STRIPE = Color.parseColor("#48001527");

    /**
     * Millisecond sizes that mark the duration bands in getMarkerUnit.
     */
    private static int MS_SECOND_1 = 1000;
    private static int MS_SECOND_5 = 5 * MS_SECOND_1;
    private static int MS_SECOND_15 = 15 * MS_SECOND_1;
    private static int MS_SECOND_30 = 30 * MS_SECOND_1;
    private static int MS_MINUTE_1 = 60000;
    private static int MS_MINUTE_3 = 3 * MS_MINUTE_1;
    private static int MS_MINUTE_5 = 5 * MS_MINUTE_1;
    private static int MS_MINUTE_15 = 15 * MS_MINUTE_1;
    private static int MS_MINUTE_30 = 30 * MS_MINUTE_1;
    private static int MS_HOUR_1 = 3600000;
    private static int MS_HOUR_3 = 3 * MS_HOUR_1;
    private static int MS_HOUR_6 = 6 * MS_HOUR_1;
    private static int MS_HOUR_12 = 12 * MS_HOUR_1;
    private static int MS_DAY_1 = 86400000;
    /**
     * Only updateTimeline enforces these limits; setTimelineInfo stores any duration it is given.
     */
    private static int MS_SECOND_MAX_DURATION = 86400000;   // 24 hours
    private static int MS_SECOND_MIN_DURATION = 60000;      // 1 minute
    /**
     * Fractions of half the view height used for the tall and short tick marks.
     */
    private static float MARKER_MAX_HEIGHT_PERCENT = 0.7f;
    private static float MARKER_MIN_HEIGHT_PERCENT = 0.2f;
    /**
     * The red bar reaches up to this many milliseconds on each side of mInitialStartTime, clipped
     * to the period that contains it.
     */
    private static long CURRENT_EVENT_BAR_DURATION = 60000L;

    // Timeline start time. The timestamp is set timeline display.
    private long mInitialStartTime;
    // Timeline end time. The timestamp is set timeline display.
    private long mInitialEndTime;
    // Pointer time
    private long mPointedTime;
    // Marker every n-millis
    private long mMarkerUnit;
    // Displayed duration of the timeline (in milliseconds)
    private long mDuration;

    /**
     * Pixel size cached in onLayout and used by every drawing step.
     */
    private int mWidth;
    private int mHeight;
    // The time difference between every pixel (in miliseconds)
    private double mTimePerDistance;
    // Marker Bar height
    private int mMarkerHeightMax;
    /**
     * Height of a short tick mark, in pixels.
     */
    private int mMarkerHeightMin;
    // Marker Bar width
    private float mMarkerWidth;
    /**
     * Minimum bar width in pixels, so very short periods still show up.
     */
    private float mBarWidthMin;
    // Paint instance
    private Paint mPaintText;
    /**
     * Reused for every bar, tick and overlay; its colour is set again before each group is drawn.
     */
    private Paint mPaintShape;
    private Paint mPaintStrips;
    // 24hour display?
    private boolean is24hoursFormat;
    // for motion data
    private List<TimelineRecordPeriod> mMotionPeriod_default;
    private List<TimelineRecordPeriod> mMotionPeriod_layer_2;
    // for continuos data
    private List<TimelineRecordPeriod> mContinuousPeriod_default;
    private List<TimelineRecordPeriod> mContinuousPeriod_layer_2;
    // for unloaded blank data
    private List<TimelineRecordPeriod> mUnloadedPeriod_default;
    private List<TimelineRecordPeriod> mUnloadedPeriod_layer_2;
    // Does the center of the timeline have a continuous recording?
    private boolean hasRecording;
    // is the timeline from live?
    private boolean mFromLive;

    public TimelineView(Context context) {
        super(context);
        commonInit(context);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit(context);
    }

    /**
     * Text size is 10 scaled by screen density, and centre alignment makes the x passed to
     * drawText the middle of each label. mMarkerUnit starts at 1 so the division and modulo in
     * drawMarker stay defined before setTimelineInfo runs.
     */
    private void commonInit(Context context) {
        mPaintText = new Paint();
        mPaintText.setColor(COLOR_FONT);
        mPaintText.setAntiAlias(true);
        mPaintText.setTextSize(10 * getResources().getDisplayMetrics().density);
        mPaintText.setTypeface(Typeface.SANS_SERIF);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintShape = new Paint();
        mPaintStrips = new Paint();
        mPaintStrips.setStrokeWidth(14f);
        mPaintStrips.setColor(COLOR_STRIPE);

        // Read once here, so a later change of the system clock format is not seen by an existing
        // view.
        is24hoursFormat = DateFormat.is24HourFormat(context);

        mContinuousPeriod_default = Collections.synchronizedList(new ArrayList<TimelineRecordPeriod>());
        mMotionPeriod_default = Collections.synchronizedList(new ArrayList<TimelineRecordPeriod>());
        mUnloadedPeriod_default = Collections.synchronizedList(new ArrayList<TimelineRecordPeriod>());

        mContinuousPeriod_layer_2 = Collections.synchronizedList(new ArrayList<TimelineRecordPeriod>());
        mMotionPeriod_layer_2 = Collections.synchronizedList(new ArrayList<TimelineRecordPeriod>());
        mUnloadedPeriod_layer_2 = Collections.synchronizedList(new ArrayList<TimelineRecordPeriod>());

        // Placeholder scale of 1 ms per pixel until onLayout or updateTimeline computes the real
        // one.
        mTimePerDistance = 1d;
        mMarkerWidth = getResources().getDimension(R.dimen.timeline_marker_width);
        mBarWidthMin = getResources().getDimension(R.dimen.timeline_bar_min_width);
        mPointedTime = 0;
        mMarkerUnit = 1;
        mFromLive = false;
    }

    /**
     * startTime becomes the pointed (centre) time and endTime becomes the scrolling limit and the
     * start of the shaded area. The duration is stored without the bounds check used by
     * updateTimeline, and mTimePerDistance is not recomputed here; that happens at the next
     * onLayout or updateTimeline.
     */
    public void setTimelineInfo(long initialStartTime, long startTime, long endTime, long duration, boolean fromLive) {
        mFromLive = fromLive;
        mInitialStartTime = initialStartTime;
        mInitialEndTime = endTime;
        mPointedTime = startTime;
        mDuration = duration;
        mMarkerUnit = getMarkerUnit(duration);
    }

    /**
     * A duration outside 1 minute to 24 hours is ignored and the previous one kept, while the
     * pointed time is always replaced. Example: duration 600000 on a 1000 px view gives 600 ms per
     * pixel; a duration of 30000 leaves the scale unchanged.
     */
    public void updateTimeline(long startTime, long duration) {
        if (duration >= MS_SECOND_MIN_DURATION && duration <= MS_SECOND_MAX_DURATION) {
            mDuration = duration;
        }
        mPointedTime = startTime;
        mMarkerUnit = getMarkerUnit(mDuration);
        mTimePerDistance = (double) mDuration / (double) mWidth;
    }

    public long getPointedTime() {
        return mPointedTime;
    }

    public double getTimePerDistance() {
        return mTimePerDistance;
    }

    /**
     * Reflects the most recent onDraw, not the current state of the period lists.
     */
    public boolean hasRecording() {
        return hasRecording;
    }

    /**
     * Heights use integer halving first: a 200 px view gives a half of 100, so tall ticks are 70
     * px and short ones 20 px; a 201 px view gives the same values.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        mWidth = getWidth();
        mHeight = getHeight();
        mMarkerHeightMax = Math.round((getHeight() / 2) * MARKER_MAX_HEIGHT_PERCENT);
        mMarkerHeightMin = Math.round((getHeight() / 2) * MARKER_MIN_HEIGHT_PERCENT);
        mTimePerDistance = ((double) mDuration / (double) mWidth);
    }

    /**
     * Converts a pixel drag into time; positive dx moves later. Example: at 600 ms per pixel, dx
     * 10 adds 6000 ms. A move that would pass mInitialEndTime is dropped entirely rather than
     * clamped, and the compound assignment truncates the fractional result to a whole millisecond.
     */
    public void setDeltaX(float dx) {
        if (0f != dx) {
            if (!(mPointedTime + dx * mTimePerDistance > mInitialEndTime)) {
                mPointedTime += (dx * mTimePerDistance);
                postInvalidate();
            }
        }
    }

    /**
     * Moves the scrolling limit and the start of the shaded area, then schedules a redraw.
     */
    public void updateEndTime(long endtime) {
        mInitialEndTime = endtime;
        postInvalidate();
    }

    /**
     * A null record changes nothing. LAYER_2 replaces the three layer 2 lists; any other storage
     * value replaces the three default lists. postInvalidate lets this be called off the UI
     * thread.
     */
    public void setTimelineRecordPeriod(TimelineRecord timelineRecord, Timeline.Storage storage) {
        if (timelineRecord == null) {
            return;
        }
        if (Timeline.Storage.LAYER_2 == storage) {
            mContinuousPeriod_layer_2.clear();
            mContinuousPeriod_layer_2.addAll(timelineRecord.getRecordPeriod());

            mMotionPeriod_layer_2.clear();
            mMotionPeriod_layer_2.addAll(timelineRecord.getMotionPeriod());

            mUnloadedPeriod_layer_2.clear();
            mUnloadedPeriod_layer_2.addAll(timelineRecord.getUnloadedPeriod());
        } else {
            mContinuousPeriod_default.clear();
            mContinuousPeriod_default.addAll(timelineRecord.getRecordPeriod());

            mMotionPeriod_default.clear();
            mMotionPeriod_default.addAll(timelineRecord.getMotionPeriod());

            mUnloadedPeriod_default.clear();
            mUnloadedPeriod_default.addAll(timelineRecord.getUnloadedPeriod());
        }

        postInvalidate();
    }

    /**
     * Narrowed to int; the largest unit produced by getMarkerUnit is one hour.
     */
    public int getMarkerUnit() {
        return (int) mMarkerUnit;
    }

    /**
     * Narrowed to int; durations accepted by updateTimeline are at most 86400000, which fits.
     */
    public int getDuration() {
        return (int) mDuration;
    }

    /**
     * The window spans mTimePerDistance times mWidth milliseconds centred on the pointed time.
     * Example: pointed 10,000,000, 600 ms per pixel, 1000 px gives 9,700,000 to 10,300,000.
     * Markers are drawn over bars, and the overlay over both.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long startTime = Math.round((mPointedTime - (mTimePerDistance * (double) mWidth / 2d)));
        long endTime = Math.round(startTime + (mTimePerDistance * (double) mWidth));

        // Exposes the visible window bounds in milliseconds through the accessibility description.
        setContentDescription("StartTime: " + String.valueOf(startTime) + ", EndTime: " + String.valueOf(endTime) );

        drawBars(canvas, startTime, endTime);
        drawMarker(canvas, startTime, endTime);
        drawShadedArea(canvas, endTime, mInitialEndTime);
    }

    /**
     * Starts at startTime rounded down to a multiple of the unit, minus five units, and runs to
     * one unit past endTime, so ticks at both edges and labels of tall ticks just left of the view
     * still draw. Example: unit 60000 and startTime 9,700,000 give a first tick at 9,360,000.
     */
    private void drawMarker(Canvas canvas, long startTime, long endTime) {
        long startMarker = ((startTime / mMarkerUnit) * mMarkerUnit) - mMarkerUnit * 5;
        for (long i = startMarker; i <= endTime + mMarkerUnit; i += mMarkerUnit) {
            // Converts the tick time to a pixel offset from the window start and centres the mark
            // on it.
            float startX = Math.round(((i - startTime) / mTimePerDistance) - (mMarkerWidth / 2d));
            float endX = Math.round(startX + mMarkerWidth);

            // Draw a line bigger on multiple of 5.
            if (i % (mMarkerUnit * 5) == 0) {
                mPaintShape.setColor(COLOR_SCALE_MAX);
                canvas.drawRoundRect(new RectF(startX, mHeight / 2 - mMarkerHeightMax, endX, mHeight / 2), 25f, 25f, mPaintShape);
                // Draw datetime label
                String timeText;
                // Seconds are shown only when ticks are under a minute apart.
                if (mMarkerUnit < MS_MINUTE_1) {
                    timeText = new DateTime(i).toString(is24hoursFormat ? "HH:mm:ss" : "hh:mm:ss aa");
                } else {
                    timeText = new DateTime(i).toString(is24hoursFormat ? "HH:mm" : "hh:mm aa");
                }

                Rect tBound = new Rect();
                mPaintText.getTextBounds(timeText, 0, timeText.length(), tBound);
                // The label's centre sits half its width plus 17 px right of the tick, so its left
                // edge is 17 px past the mark, with its baseline one text height below the tick
                // top.
                canvas.drawText(timeText, endX + tBound.width() / 2 + 17f, (mHeight / 2) - mMarkerHeightMax + tBound.height(), mPaintText);
            } else {
                mPaintShape.setColor(COLOR_SCALE_MIN);
                canvas.drawRoundRect(new RectF(startX, mHeight / 2 - mMarkerHeightMin, endX, mHeight / 2), 25f, 25f, mPaintShape);
            }
        }
    }

    /**
     * Paint order is layer 2 unloaded with stripes, layer 2 continuous, layer 2 motion, stripes
     * over layer 2 continuous, then default unloaded, continuous and motion, then the red bar;
     * later groups cover earlier ones. currentContinuousPeriod ends as the last continuous period,
     * default layer after layer 2, whose start plus duration contains mInitialStartTime.
     */
    private void drawBars(Canvas canvas, long startTime, long endTime) {
        hasRecording = false;

        // Unloaded recording STORAGE_LAYER_2
        mPaintShape.setColor(COLOR_BAR_LAYER_2_UNLOADED_RECORDING);
        synchronized (mUnloadedPeriod_layer_2) {
            for (TimelineRecordPeriod evp : mUnloadedPeriod_layer_2) {
                // Draw bar
                drawBars(canvas, startTime, endTime, evp.mStartTime, evp.mEndTime, mPaintShape);
                // Draw striped line in bar
                drawStrips(canvas, startTime, endTime, evp.mStartTime, evp.mEndTime, mPaintStrips);
            }
        }

        // Continuous recording STORAGE_LAYER_2
        RectF continuousRectF = null;
        TimelineRecordPeriod currentContinuousPeriod = null;
        mPaintShape.setColor(COLOR_BAR_LAYER_2_CONTINUOUS_RECORDING);
        synchronized (mContinuousPeriod_layer_2) {
            for (TimelineRecordPeriod evp : mContinuousPeriod_layer_2) {
                // Draw bar
                continuousRectF = drawBars(canvas, startTime, endTime, evp.mStartTime, evp.mEndTime, mPaintShape);
                // Check if the initialize time is located in this period
                currentContinuousPeriod = ((evp.mStartTime <= mInitialStartTime && evp.mStartTime + evp.mDuration >= mInitialStartTime) ? evp : currentContinuousPeriod);
                // Check if the center point is continuous recording
                if (null != continuousRectF && !hasRecording) {
                    // True only when a drawn continuous bar strictly spans the centre pixel,
                    // mWidth / 2 in integer division; once true, later bars do not reset it.
                    hasRecording = continuousRectF.left < mWidth / 2 && mWidth / 2 < continuousRectF.right;
                }
            }
        }

        // Motion
        mPaintShape.setColor(COLOR_BAR_LAYER_2_MOTION);
        synchronized (mMotionPeriod_layer_2) {
            for (TimelineRecordPeriod evp : mMotionPeriod_layer_2) {
                // Draw bar
                drawBars(canvas, startTime, endTime, evp.mStartTime, evp.mEndTime, mPaintShape);
            }
        }
        // Striped area for imported recording STORAGE_LAYER_2
        synchronized (mContinuousPeriod_layer_2) {
            for (TimelineRecordPeriod evp : mContinuousPeriod_layer_2) {
                // Draw striped line in bar
                drawStrips(canvas, startTime, endTime, evp.mStartTime, evp.mEndTime, mPaintStrips);
            }
        }

        // Unloaded recording STORAGE_DEFAULT
        mPaintShape.setColor(COLOR_BAR_DEFAULT_UNLOADED_RECORDING);
        synchronized (mUnloadedPeriod_default) {
            for (TimelineRecordPeriod evp : mUnloadedPeriod_default) {
                // Draw bar
                drawBars(canvas, startTime, endTime, evp.mStartTime, evp.mEndTime, mPaintShape);
            }
        }

        // Continuous recording STORAGE_DEFAULT
        mPaintShape.setColor(COLOR_BAR_DEFAULT_CONTINUOUS_RECORDING);
        synchronized (mContinuousPeriod_default) {
            for (TimelineRecordPeriod evp : mContinuousPeriod_default) {
                // Draw bar
                continuousRectF = drawBars(canvas, startTime, endTime, evp.mStartTime, evp.mEndTime, mPaintShape);
                // Check if the initialize time is located in this period
                currentContinuousPeriod = ((evp.mStartTime <= mInitialStartTime && evp.mStartTime + evp.mDuration >= mInitialStartTime) ? evp : currentContinuousPeriod);
                // Check if the center point is continuous recording
                if (null != continuousRectF && !hasRecording) {
                    hasRecording = continuousRectF.left < mWidth / 2 && mWidth / 2 < continuousRectF.right;
                }
            }
        }

        // Motion
        mPaintShape.setColor(COLOR_BAR_DEFAULT_MOTION);
        synchronized (mMotionPeriod_default) {
            for (TimelineRecordPeriod evp : mMotionPeriod_default) {
                // Draw bar
                drawBars(canvas, startTime, endTime, evp.mStartTime, evp.mEndTime, mPaintShape);
            }
        }

        // incident starting bar
        mPaintShape.setColor(COLOR_BAR_CURRENT_EVENT);
        // Example: initial time 1,000,000 inside a period from 980,000 to 1,030,000 gives a bar
        // from 980,000, the later of 940,000 and the start, to 1,030,000, the earlier of 1,060,000
        // and the end.
        if (null != currentContinuousPeriod && !mFromLive) {
            long bar_start = (mInitialStartTime - CURRENT_EVENT_BAR_DURATION >= currentContinuousPeriod.mStartTime
                    ? mInitialStartTime - CURRENT_EVENT_BAR_DURATION
                    : currentContinuousPeriod.mStartTime);
            long bar_end = (mInitialStartTime + CURRENT_EVENT_BAR_DURATION >= currentContinuousPeriod.mEndTime
                    ? currentContinuousPeriod.mEndTime
                    : mInitialStartTime + CURRENT_EVENT_BAR_DURATION);

            drawBars(canvas, startTime, endTime, bar_start, bar_end, mPaintShape);
        }
    }

    /**
     * Returns null when the period misses the window, otherwise the drawn rectangle. Width is
     * computed from the period length, raised to at least mBarWidthMin, then both ends are clipped
     * to 0 to mWidth. Example: window start 9,700,000 at 600 ms per pixel and a period 9,760,000
     * to 9,790,000 give x from 100 to 150.
     */
    private RectF drawBars(Canvas canvas, long startTime, long endTime, long evpStartTime, long evpEndTime, Paint paint) {
        RectF barRectF = null;
        boolean isInRange = (evpEndTime >= startTime && evpStartTime <= endTime);
        if (isInRange) {
            double startX = ((evpStartTime - startTime) / mTimePerDistance);
            double endX = ((evpEndTime - evpStartTime) / mTimePerDistance);
            endX = (endX < mBarWidthMin ? mBarWidthMin : endX) + startX;
            // Clipping happens after the minimum width is applied, so a bar cut at an edge can end
            // up narrower than mBarWidthMin.
            startX = ((0d <= startX) ? startX : 0d);
            endX = ((mWidth >= endX) ? endX : mWidth);
            endX = ((!(0d >= endX)) ? endX : 0d);
            barRectF = new RectF((float) startX, (float) (mHeight / 2d + 6d), (float) endX, (float) (mHeight - 6d));
            canvas.drawRect(barRectF, paint);
        }
        return barRectF;
    }

    /**
     * barWidthTime is the band height in milliseconds, so each full stripe spans equal horizontal
     * and vertical distances, a 45 degree slope. Stripes are mHeight / 6 px apart; periods shorter
     * than barWidthTime get none. The loop starts barWidthTime before the period so stripes
     * entering from the left are drawn, clipped to the bar.
     */
    private void drawStrips(Canvas canvas, long startTime, long endTime, long evpStartTime, long evpEndTime, Paint paint) {
        // bar height in time
        double barWidthTime = (((double) mHeight - 6) / 2d) * mTimePerDistance;
        // distance between stripes
        int stripesInBarHeight = (mHeight / 6);
        // check if the rect is in drawing area AND is wide enough to draw the slope stripes
        boolean isInRange = (evpEndTime >= startTime && evpStartTime <= endTime);
        boolean shouldDrawStripes = ((evpEndTime - evpStartTime >= barWidthTime));
        if (isInRange && shouldDrawStripes) {
            for (long i = Math.round(evpStartTime - barWidthTime); i <= evpEndTime; i += Math.round(stripesInBarHeight * mTimePerDistance)) {
                if (i < evpStartTime) {
                    // head stripe: starts at the left border of bar
                    double startX = (double) (evpStartTime - startTime) / mTimePerDistance + 3d;
                    double endX = (double) (i - startTime) / mTimePerDistance + mHeight / 2d - 3d;
                    canvas.drawLine((float) startX,
                            (float) (mHeight / 2d + 3d + (mHeight - 3d - (mHeight / 2d + 3d) - (endX - startX))),
                            (float) endX, (float) (mHeight - 3d), paint);
                } else if (i > evpEndTime - barWidthTime) {
                    // tail stripe: ends at the right border of bar
                    double startX = (double) (i - startTime) / mTimePerDistance + 3d;
                    double endX = (double) (evpEndTime - i) / mTimePerDistance + startX - 3d;
                    canvas.drawLine((float) startX, (float) (mHeight / 2d + 3d), (float) endX,
                            (float) ((float) (mHeight - 3d) - (mHeight - 3d - (mHeight / 2d + 3d) - (endX - startX))),
                            paint);
                } else {
                    // Full stripe: runs from the top edge at startX down to the bottom edge,
                    // mHeight / 2 - 6 px both across and down.
                    double startX = (double) (i - startTime) / mTimePerDistance + 3d;
                    canvas.drawLine((float) startX, (float) (mHeight / 2d + 3d), (float) ((mHeight / 2) + startX - 3d),
                            (float) (mHeight - 3d), paint);
                }
            }
        }
    }

    /**
     * Shades from the pixel of the end limit to the right edge. Example: window end 10,300,000,
     * limit 10,180,000, 600 ms per pixel on 1000 px gives 200 px shaded from x 800.
     */
    private void drawShadedArea(Canvas canvas, long currentEndTime, long endTime) {
        if (currentEndTime > endTime) {
            int startX = (int) (mWidth - ((currentEndTime - endTime) / mTimePerDistance));

            mPaintShape.setColor(COLOR_OVERLAY);
            canvas.drawRect(new Rect(startX, 0, mWidth, mHeight), mPaintShape);
        }
    }

    /**
     * Picks the tick spacing for a duration band; the tall-tick and label interval is five times
     * this. Example: 10 minutes gives 36 s, so labels every 3 minutes. A duration of exactly 1000
     * ms or above 24 hours matches no band and keeps the 1 hour default.
     */
    private long getMarkerUnit(long duration) {
        long markerUnit = MS_HOUR_1;
        if (duration < MS_SECOND_1) {
            markerUnit = 200; // 200ms
        } else if (duration > MS_SECOND_1 && duration <= MS_SECOND_5) {
            markerUnit = 200; // 200ms
        } else if (duration > MS_SECOND_5 && duration <= MS_SECOND_15) {
            markerUnit = 600; // 600ms
        } else if (duration > MS_SECOND_15 && duration <= MS_SECOND_30) {
            markerUnit = 1000; // 1s
        } else if (duration > MS_SECOND_30 && duration <= MS_MINUTE_1) {
            markerUnit = 2000 + 1000; // 3s
        } else if (duration > MS_MINUTE_1 && duration <= MS_MINUTE_3) {
            markerUnit = 5000 + 1000; // 6s
        } else if (duration > MS_MINUTE_3 && duration <= MS_MINUTE_5) {
            markerUnit = 10000 + 2000; // 12s
        } else if (duration > MS_MINUTE_5 && duration <= MS_MINUTE_15) {
            markerUnit = 30000 + 6000; // 36s
        } else if (duration > MS_MINUTE_15 && duration <= MS_MINUTE_30) {
            markerUnit = MS_MINUTE_1; // 1min
        } else if (duration > MS_MINUTE_30 && duration <= MS_HOUR_1) {
            markerUnit = MS_MINUTE_3; // 3min
        } else if (duration > MS_HOUR_1 && duration <= MS_HOUR_3) {
            markerUnit = MS_MINUTE_3 + MS_MINUTE_3; // 6min
        } else if (duration > MS_HOUR_3 && duration <= MS_HOUR_6) {
            markerUnit = 720000; // 12min
        } else if (duration > MS_HOUR_6 && duration <= MS_HOUR_12) {
            markerUnit = 2160000; // 36min
        } else if (duration > MS_HOUR_12 && duration <= MS_DAY_1) {
            markerUnit = MS_HOUR_1;
        }
        return markerUnit;
    }

}
