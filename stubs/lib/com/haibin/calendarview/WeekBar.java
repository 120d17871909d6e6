// Stand-in for com.haibin.calendarview.WeekBar (CalendarView 3.x, never served by a reachable
// registry): the weekday header above the month grid. Subclasses fill it; CalendarView tells
// them the first day of the week.
package com.haibin.calendarview;

import android.content.Context;
import android.widget.LinearLayout;

public class WeekBar extends LinearLayout {
    /**
     * Unlike the library, this stub shows no weekday labels of its own.
     */
    public WeekBar(Context context) {
        super(context);
    }

    /** weekStart: java.util.Calendar.SUNDAY or MONDAY. */
    protected void onWeekStartChange(int weekStart) {
    }
}
