/*
 * Lays out seven equal-width grey labels in a horizontal row and names them with the default
 * locale's short weekday names. The constructor builds the labels once and fills them Sunday
 * first. onWeekStartChange relabels the same views in place and never adds or removes any.
 */
package com.obtetra.acc_mobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.haibin.calendarview.WeekBar;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Weekday header above ACCMonthView: one short, locale-named day per column, ordered from the
 * calendar's first day of the week.
 */
public class ACCWeekBar extends WeekBar {

    private TextView[] mDayViews = new TextView[7];
    /**
     * Vertical padding in pixels, not dp, because setPadding takes pixels.
     */
    private int mPadding = 8;

    public ACCWeekBar(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < mDayViews.length; i++) {
            TextView dayView = new TextView(context);
            dayView.setGravity(Gravity.CENTER);
            dayView.setTextColor(Color.GRAY);
            dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            dayView.setPadding(0, mPadding, 0, mPadding);
            // Width 0 with weight 1 gives each label an equal seventh of the row.
            addView(dayView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            mDayViews[i] = dayView;
        }
        // Fills the labels at once so the bar is never blank before a week start is applied.
        onWeekStartChange(Calendar.SUNDAY);
    }

    /**
     * weekStart is java.util.Calendar.SUNDAY (1) or MONDAY (2). For MONDAY the columns read Mon to
     * Sun, for SUNDAY Sun to Sat.
     */
    @Override
    protected void onWeekStartChange(int weekStart) {
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int i = 0; i < mDayViews.length; i++) {
            // getShortWeekdays is indexed by Calendar.SUNDAY (1) .. Calendar.SATURDAY (7)
            int day = (weekStart - 1 + i) % 7 + 1;
            mDayViews[i].setText(names[day]);
        }
    }
}
