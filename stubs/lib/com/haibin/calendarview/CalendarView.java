// Stand-in for com.haibin.calendarview.CalendarView (CalendarView 3.x, never served by a
// reachable registry): a week bar over a pager of month grids, single-day selection, scheme
// colours by day, and the intercept/select/month-change listeners.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Map;

/**
 * Unlike the library, there is no week view, year view or selectable date range; everything is
 * built in code rather than from XML attributes.
 */
public class CalendarView extends FrameLayout {
    public interface OnCalendarInterceptListener {
        boolean onCalendarIntercept(Calendar calendar);

        void onCalendarInterceptClick(Calendar calendar, boolean isClick);
    }

    public interface OnCalendarSelectListener {
        /**
         * Never called here, since no date range is kept; the library calls it for a day outside
         * its range.
         */
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    private static final int SELECT_MODE_DEFAULT = 0;
    private static final int SELECT_MODE_SINGLE = 1;

    private final LinearLayout mContainer;
    private final MonthViewPager mMonthPager;
    private WeekBar mWeekBar;
    private Class<?> mMonthViewClass;
    private int mWeekStart = java.util.Calendar.SUNDAY;
    private int mItemHeight;
    private int mSelectMode = SELECT_MODE_DEFAULT;
    private Calendar mSelectedCalendar;
    private Map<String, Calendar> mSchemeDate;
    private OnCalendarInterceptListener mInterceptListener;
    private OnCalendarSelectListener mSelectListener;
    private OnMonthChangeListener mMonthChangeListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        addView(mContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMonthPager = new MonthViewPager(context, this);
        mContainer.addView(mMonthPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight * 6));
    }

    public void setCalendarItemHeight(int itemHeight) {
        mItemHeight = itemHeight;
        for (int i = 0; i < mMonthPager.getChildCount(); i++) {
            mMonthPager.getChildAt(i).requestLayout();
        }
    }

    int getCalendarItemHeight() {
        return mItemHeight;
    }

    public MonthViewPager getMonthViewPager() {
        return mMonthPager;
    }

    /** A tap selects one day; the selection stays until another day is tapped. */
    public void setSelectSingleMode() {
        mSelectMode = SELECT_MODE_SINGLE;
    }

    public void setMonthView(Class<?> monthViewClass) {
        if (monthViewClass == mMonthViewClass) {
            return;
        }
        int position = mMonthPager.getCurrentItem();
        mMonthViewClass = monthViewClass;
        mMonthPager.notifyMonthViewChanged();
        mMonthPager.setCurrentItem(position, false);
    }

    Class<?> getMonthViewClass() {
        return mMonthViewClass;
    }

    public void setWeekBar(Class<?> weekBarClass) {
        WeekBar weekBar;
        try {
            weekBar = (WeekBar) weekBarClass.getConstructor(Context.class).newInstance(getContext());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + weekBarClass, e);
        }
        if (mWeekBar != null) {
            mContainer.removeView(mWeekBar);
        }
        mWeekBar = weekBar;
        mContainer.addView(weekBar, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        weekBar.onWeekStartChange(mWeekStart);
    }

    public void setWeekStarWithSun() {
        setWeekStart(java.util.Calendar.SUNDAY);
    }

    public void setWeekStarWithMon() {
        setWeekStart(java.util.Calendar.MONDAY);
    }

    private void setWeekStart(int weekStart) {
        if (weekStart == mWeekStart) {
            return;
        }
        mWeekStart = weekStart;
        if (mWeekBar != null) {
            mWeekBar.onWeekStartChange(weekStart);
        }
        // rebuild the grids with the new first weekday
        mMonthPager.rebuildMonthViews();
    }

    int getWeekStart() {
        return mWeekStart;
    }

    /** Shows the month of the day and selects it (not a click). */
    public void scrollToCalendar(int year, int month, int day) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setCurrentMonth(true);
        mMonthPager.setCurrentItem(MonthViewPager.positionOf(year, month), false);
        if (mInterceptListener != null && mInterceptListener.onCalendarIntercept(calendar)) {
            mInterceptListener.onCalendarInterceptClick(calendar, false);
            return;
        }
        mSelectedCalendar = calendar;
        mMonthPager.updateMonthViews();
        if (mSelectListener != null) {
            mSelectListener.onCalendarSelect(calendar, false);
        }
    }

    public void scrollToPre() {
        scrollToPre(false);
    }

    public void scrollToPre(boolean smoothScroll) {
        mMonthPager.setCurrentItem(mMonthPager.getCurrentItem() - 1, smoothScroll);
    }

    public void scrollToNext() {
        scrollToNext(false);
    }

    public void scrollToNext(boolean smoothScroll) {
        mMonthPager.setCurrentItem(mMonthPager.getCurrentItem() + 1, smoothScroll);
    }

    /** Days keyed by Calendar.toString(); their scheme colours mark the grid after update(). */
    public void setSchemeDate(Map<String, Calendar> schemeDate) {
        // Only stores the map; the library's setSchemeDate also redraws the month pages at once,
        // here update() is needed before the colours show.
        mSchemeDate = schemeDate;
    }

    Map<String, Calendar> getSchemeDate() {
        return mSchemeDate;
    }

    public void update() {
        mMonthPager.updateMonthViews();
    }

    Calendar getSelectedCalendar() {
        return mSelectedCalendar;
    }

    public void setOnCalendarInterceptListener(OnCalendarInterceptListener listener) {
        mInterceptListener = listener;
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        mSelectListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        mMonthChangeListener = listener;
    }

    void onMonthSelected(int year, int month) {
        if (mMonthChangeListener != null) {
            mMonthChangeListener.onMonthChange(year, month);
        }
    }

    void onCalendarClicked(Calendar calendar) {
        if (mInterceptListener != null && mInterceptListener.onCalendarIntercept(calendar)) {
            mInterceptListener.onCalendarInterceptClick(calendar, true);
            return;
        }
        mSelectedCalendar = calendar;
        mMonthPager.updateMonthViews();
        if (mSelectListener != null) {
            mSelectListener.onCalendarSelect(calendar, true);
        }
    }
}
