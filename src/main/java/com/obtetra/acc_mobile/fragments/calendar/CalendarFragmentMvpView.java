/*
 * Callbacks through which the presenter delivers timeline results for one requested date range to
 * the calendar fragment.
 */
package com.obtetra.acc_mobile.fragments.calendar;

import com.obtetra.acc_mobile.commons.MvpView;
import com.obtetra.acc_mobile.data.objects.Timeline.Timeline;

import org.joda.time.DateTime;

public interface CalendarFragmentMvpView extends MvpView {
    void onGetTimelineDateSuccess(Timeline timeline, DateTime startTime, DateTime endTime);
    void onGetTimelineDateFail();
}
