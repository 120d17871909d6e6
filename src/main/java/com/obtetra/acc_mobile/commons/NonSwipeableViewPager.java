/*
 * Gates all of ViewPager's touch handling behind one flag that defaults to off.
 */
package com.obtetra.acc_mobile.commons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose pages change only through setCurrentItem. Swiping stays off until
 * setPagingEnabled(true) is called.
 */
public class NonSwipeableViewPager extends ViewPager {

    private boolean mPagingEnabled = false;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The && short-circuits, so while paging is off ViewPager never sees the event and the
        // touch is reported as not consumed.
        return mPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting while disabled leaves every touch to the pages' own child views.
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }
}
