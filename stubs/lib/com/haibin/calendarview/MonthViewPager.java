// Stand-in for com.haibin.calendarview.MonthViewPager (CalendarView 3.x, never served by a
// reachable registry): one page per month, each a MonthView of the class set on the CalendarView.
package com.haibin.calendarview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public final class MonthViewPager extends ViewPager {
    /**
     * This stub fixes the year range, whereas the library reads the minimum and maximum year from
     * the CalendarView's attributes and lets setRange change them.
     */
    static final int MIN_YEAR = 1971;
    static final int MAX_YEAR = 2055;

    private final CalendarView mCalendarView;

    MonthViewPager(Context context, CalendarView calendarView) {
        super(context);
        mCalendarView = calendarView;
        setAdapter(new MonthAdapter());
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCalendarView.onMonthSelected(yearOf(position), monthOf(position));
            }
        });
    }

    static int positionOf(int year, int month) {
        return (year - MIN_YEAR) * 12 + month - 1;
    }

    static int yearOf(int position) {
        return MIN_YEAR + position / 12;
    }

    static int monthOf(int position) {
        return position % 12 + 1;
    }

    void notifyMonthViewChanged() {
        getAdapter().notifyDataSetChanged();
    }

    void rebuildMonthViews() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MonthView) {
                ((MonthView) child).rebuild();
            }
        }
    }

    void updateMonthViews() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MonthView) {
                ((MonthView) child).updateScheme();
            }
        }
    }

    private class MonthAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mCalendarView.getMonthViewClass() == null ? 0 : positionOf(MAX_YEAR, 12) + 1;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // a new month view class replaces every page
            return object.getClass() == mCalendarView.getMonthViewClass() ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            MonthView view;
            try {
                view = (MonthView) mCalendarView.getMonthViewClass().getConstructor(Context.class).newInstance(getContext());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + mCalendarView.getMonthViewClass(), e);
            }
            view.setup(mCalendarView, yearOf(position), monthOf(position));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
