/*
 * Adds nothing to NonSwipeableViewPager beyond its two constructors, so swiping starts disabled
 * here too.
 */
package com.obtetra.acc_mobile.commons;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pager of the live stream utility pages. Its owner turns swiping on with setPagingEnabled once
 * the pages are set.
 */
public class AVViewPager extends NonSwipeableViewPager {

    public AVViewPager(Context context) {
        super(context);
    }

    public AVViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
