// Stand-in for com.haibin.calendarview.MonthView (CalendarView 3.x, never served by a reachable
// registry): draws one month as a 6 x 7 grid through the subclass's onDraw* hooks and turns a tap
// on a day of the month into a selection on its CalendarView.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class MonthView extends View {
    private static final int ROWS = 6;

    protected Paint mCurMonthTextPaint = new Paint();
    protected Paint mOtherMonthTextPaint = new Paint();
    protected Paint mCurDayTextPaint = new Paint();
    protected Paint mSelectTextPaint = new Paint();
    protected Paint mSchemeTextPaint = new Paint();
    protected Paint mSchemePaint = new Paint();
    protected Paint mSelectedPaint = new Paint();
    protected float mTextBaseLine;
    protected int mItemWidth;
    protected int mItemHeight;

    private CalendarView mCalendarView;
    private int mYear;
    private int mMonth;
    private final List<Calendar> mItems = new ArrayList<>();

    public MonthView(Context context) {
        super(context);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        // The colours and the 14sp text size are fixed in this stub, whereas the library sets
        // these paints from the CalendarView's attributes.
        initTextPaint(mCurMonthTextPaint, Color.BLACK, textSize);
        initTextPaint(mOtherMonthTextPaint, Color.LTGRAY, textSize);
        initTextPaint(mCurDayTextPaint, Color.RED, textSize);
        initTextPaint(mSelectTextPaint, Color.WHITE, textSize);
        initTextPaint(mSchemeTextPaint, Color.BLACK, textSize);
        mSchemePaint.setAntiAlias(true);
        mSchemePaint.setStyle(Paint.Style.STROKE);
        mSelectedPaint.setAntiAlias(true);
        mSelectedPaint.setStyle(Paint.Style.FILL);
        mSelectedPaint.setColor(Color.rgb(0x30, 0x7f, 0xe2));
    }

    private static void initTextPaint(Paint paint, int color, float textSize) {
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(color);
        paint.setTextSize(textSize);
    }

    /** Fills the grid: the adjacent months' days around the given month, weeks from the view's week start. */
    void setup(CalendarView calendarView, int year, int month) {
        mCalendarView = calendarView;
        mYear = year;
        mMonth = month;
        mItems.clear();
        LocalDate first = LocalDate.of(year, month, 1);
        // java.time: Monday 1 .. Sunday 7; java.util.Calendar: Sunday 1, Monday 2
        int firstWeekday = first.getDayOfWeek().getValue() % 7 + 1;
        int lead = (firstWeekday - calendarView.getWeekStart() + 7) % 7;
        LocalDate day = first.minusDays(lead);
        for (int i = 0; i < ROWS * 7; i++, day = day.plusDays(1)) {
            Calendar calendar = new Calendar();
            calendar.setYear(day.getYear());
            calendar.setMonth(day.getMonthValue());
            calendar.setDay(day.getDayOfMonth());
            calendar.setCurrentMonth(day.getMonthValue() == month);
            mItems.add(calendar);
        }
        updateScheme();
    }

    void rebuild() {
        setup(mCalendarView, mYear, mMonth);
    }

    /** Copies the CalendarView's scheme colours onto the grid's days, then redraws. */
    void updateScheme() {
        Map<String, Calendar> schemes = mCalendarView == null ? null : mCalendarView.getSchemeDate();
        for (Calendar calendar : mItems) {
            Calendar scheme = schemes == null ? null : schemes.get(calendar.toString());
            calendar.setSchemeColor(scheme == null ? 0 : scheme.getSchemeColor());
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = mCalendarView == null ? 0 : mCalendarView.getCalendarItemHeight() * ROWS;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mItems.isEmpty()) {
            return;
        }
        mItemWidth = getWidth() / 7;
        mItemHeight = getHeight() / ROWS;
        Paint.FontMetrics metrics = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - metrics.descent + (metrics.bottom - metrics.top) / 2;
        Calendar selected = mCalendarView.getSelectedCalendar();
        for (int i = 0; i < mItems.size(); i++) {
            Calendar calendar = mItems.get(i);
            int x = (i % 7) * mItemWidth;
            int y = (i / 7) * mItemHeight;
            onLoopStart(x, y);
            boolean hasScheme = calendar.hasScheme();
            boolean isSelected = calendar.equals(selected);
            boolean drawScheme = hasScheme;
            if (isSelected) {
                drawScheme = onDrawSelected(canvas, calendar, x, y, hasScheme) && hasScheme;
            }
            if (drawScheme) {
                mSchemePaint.setColor(calendar.getSchemeColor());
                onDrawScheme(canvas, calendar, x, y);
            }
            onDrawText(canvas, calendar, x, y, hasScheme, isSelected);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && mItemWidth > 0 && mItemHeight > 0) {
            int column = Math.min(6, (int) event.getX() / mItemWidth);
            int row = Math.min(ROWS - 1, (int) event.getY() / mItemHeight);
            Calendar calendar = mItems.get(row * 7 + column);
            // A tap on a leading or trailing day of another month is ignored in this stub, whereas
            // the library moves the pager to that neighbouring month.
            if (calendar.isCurrentMonth()) {
                mCalendarView.onCalendarClicked(calendar);
            }
            performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    protected void onLoopStart(int x, int y) {
    }

    /** Returns whether the scheme is also drawn for the selected day. */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected);
}
