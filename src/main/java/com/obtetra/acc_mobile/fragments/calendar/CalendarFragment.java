/*
 * Shows a month calendar for one camera, with a time picker, so the user can choose a past date
 * and time of day. Each shown month's recording periods are colored onto its days. onCreate reads
 * the arguments and fixes "today" as the upper limit. onCreateView and configureUI build and wire
 * the views. Month changes call fetchTimelineData, which passes the range to
 * CalendarFragmentPresenter, and the presenter answers through onGetTimelineDateSuccess. The
 * fragment is retained across recreation, so mFirstDayInCurrentMonth survives and lets configureUI
 * scroll back to the month last viewed.
 */
package com.obtetra.acc_mobile.fragments.calendar;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.commons.MainController;
import com.obtetra.acc_mobile.commons.TimelineView;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Site;
import com.obtetra.acc_mobile.data.objects.Timeline.Timeline;
import com.obtetra.acc_mobile.data.objects.Timeline.TimelineRecord;
import com.obtetra.acc_mobile.data.objects.Timeline.TimelineRecordPeriod;
import com.obtetra.acc_mobile.exception.ErrorBundle;
import com.obtetra.acc_mobile.ui.ACCMonthView;
import com.obtetra.acc_mobile.ui.ACCWeekBar;
import com.obtetra.acc_mobile.ui.TimePicker;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

public class CalendarFragment extends Fragment implements CalendarFragmentMvpView {

    public static final String SITE_ID = "SITE_ID";
    public static final String CAMERA_ID = "CAMERA_ID";
    public static final String SELECTED_DATE = "SELECTED_DATE";
    public static final String CURRENT_EVENT = "CURRENT_EVENT";

    private CalendarView mCalendarView;
    private TextView mCalendarTitleView;
    private ImageButton mPreviousMonthBtn;
    private ImageButton mNextMonthBtn;
    private TimePicker mTimePicker;

    private CalendarViewListener mCalendarViewListener;
    private PreviousMonthBtnListener mPreviousMonthBtnListener;
    private NextMonthBtnListener mNextMonthBtnListener;

    private CalendarFragmentPresenter mPresenter;

    private String mSiteId;
    private String mCameraId;
    private Site mSite;
    /**
     * Holds midnight of the chosen day, while the time of day is kept apart in mHour, mMinute and
     * mSecond.
     */
    private DateTime mSelectedDate; // selected date chosen by a user
    private int mHour;
    private int mSecond;
    private int mMinute;
    private Calendar mCurrentEvent;
    /**
     * Set once in onCreate, so "today" does not advance while the fragment instance is retained.
     */
    private Calendar mCurrentDateCalendar; // current calendar date. User is not allowed to select/view record past this date
    /**
     * The last millisecond of today, used to cap the end of a timeline request for the current
     * month.
     */
    private DateTime mEndOfCurrentDate;  // end of the current day
    /**
     * Midnight of the first day of the month shown on screen; null until a month change sets it.
     * It is also the exact object passed to the presenter, and onGetTimelineDateSuccess compares
     * responses against it by reference.
     */
    private DateTime mFirstDayInCurrentMonth;
    /**
     * Set after scrollToPreviousViewedMonth so that the month change caused by that scroll is not
     * handled a second time.
     */
    private boolean mShouldIgnoreOnFirstMonthUpdate;

    public CalendarFragment() {
        // Required empty public constructor
    }

    /**
     * Bundles the arguments read in onCreate; a currentEvent of 0 means no current event is
     * marked.
     */
    public static CalendarFragment newInstance(String siteId, String cameraId, long selectedDate, long currentEvent) {
        CalendarFragment fragment = new CalendarFragment();
        Bundle bundle = new Bundle();
        bundle.putString(SITE_ID, siteId);
        bundle.putString(CAMERA_ID, cameraId);
        bundle.putLong(SELECTED_DATE, selectedDate);
        bundle.putLong(CURRENT_EVENT, currentEvent);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so the fields below survive and
        // configureUI can restore the viewed month.
        setRetainInstance(true);

        // Sets today's local date to its last millisecond of the day.
        LocalDateTime currentDateTime = new LocalDateTime().millisOfDay().withMaximumValue();
        mEndOfCurrentDate = currentDateTime.toDateTime();
        mCurrentDateCalendar = new Calendar();
        mCurrentDateCalendar.setDay(currentDateTime.getDayOfMonth());
        mCurrentDateCalendar.setMonth(currentDateTime.getMonthOfYear());
        mCurrentDateCalendar.setYear(currentDateTime.getYear());

        long selectedDate = getArguments().getLong(SELECTED_DATE);
        mSiteId = getArguments().getString(SITE_ID);
        mCameraId = getArguments().getString(CAMERA_ID);
        mSite = MainController.Companion.getInstance().getSite(new GidSite(mSiteId));
        mSelectedDate = new DateTime(selectedDate);
        // Splits the passed instant into a time of day for the picker before the date itself is
        // cut to midnight.
        mHour = mSelectedDate.toLocalDateTime().getHourOfDay();
        mMinute = mSelectedDate.toLocalDateTime().getMinuteOfHour();
        mSecond = mSelectedDate.toLocalDateTime().getSecondOfMinute();

        mSelectedDate = mSelectedDate.toLocalDateTime().millisOfDay().withMinimumValue().toDateTime();

        mShouldIgnoreOnFirstMonthUpdate = false;

        long currentEvent = getArguments().getLong(CURRENT_EVENT);
        // 0 is treated as "no event"; otherwise that day gets the current-event color, which
        // onGetTimelineDateSuccess adds after all recording colors.
        if (currentEvent != 0) {
            LocalDateTime currentEventTime = new DateTime(currentEvent).toLocalDateTime();
            mCurrentEvent = new Calendar();
            mCurrentEvent.setYear(currentEventTime.getYear());
            mCurrentEvent.setMonth(currentEventTime.getMonthOfYear());
            mCurrentEvent.setDay(currentEventTime.getDayOfMonth());
            mCurrentEvent.setSchemeColor(TimelineView.COLOR_BAR_CURRENT_EVENT);
        }

        mCalendarViewListener = new CalendarViewListener();
        mPreviousMonthBtnListener = new PreviousMonthBtnListener();
        mNextMonthBtnListener = new NextMonthBtnListener();

        mPresenter = new CalendarFragmentPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        mCalendarView = view.findViewById(R.id.calendarView);
        mCalendarTitleView = view.findViewById(R.id.calendarTitleView);
        mPreviousMonthBtn = view.findViewById(R.id.previousMonthBtn);
        mNextMonthBtn = view.findViewById(R.id.nextMonthBtn);
        mTimePicker = view.findViewById(R.id.timePicker);

        configureUI();

        // The calendar height is known only after layout, so row heights are computed in a
        // one-time layout callback that removes itself first.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // -140 because mCalendarView has extra space at top and bottom
                int newHeight = (mCalendarView.getHeight() - 140) / 6;
                // Example: a 1000 px calendar gives (1000 - 140) / 6 = 143 px per row, and the
                // pager is set to 858 px so that six rows fit exactly.
                mCalendarView.setCalendarItemHeight(newHeight);

                ViewGroup.LayoutParams params = mCalendarView.getMonthViewPager().getLayoutParams();
                params.height = newHeight * 6;
                mCalendarView.getMonthViewPager().setLayoutParams(params);
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching lets the presenter's callbacks see a null view and skip late timeline
        // responses.
        mPresenter.detachView();
    }

    @Override
    public void onError(String errorMessage, ErrorBundle errorBundle) {

    }

    private void configureUI() {
        // Attached before any scrolling, because restoring a previous month calls
        // fetchTimelineData, which uses the presenter.
        mPresenter.attachView(this);

        mCalendarView.setSelectSingleMode();
        mCalendarView.setMonthView(ACCMonthView.class);

        // java.util.Calendar.SUNDAY is 1, so locales whose week starts on Sunday get a
        // Sunday-first grid.
        if(java.util.Calendar.getInstance().getFirstDayOfWeek() == 1) {
            mCalendarView.setWeekStarWithSun();
        } else {
            mCalendarView.setWeekStarWithMon();
        }

        mCalendarView.setWeekBar(ACCWeekBar.class);
        mCalendarView.scrollToCalendar(mSelectedDate.getYear(), mSelectedDate.getMonthOfYear(), mSelectedDate.getDayOfMonth());
        updateCalendarTitle(mSelectedDate.toLocalDateTime().getYear(), mSelectedDate.toLocalDateTime().getMonthOfYear());

        // Non-null only when the retained instance already had a month change, so a fresh fragment
        // stays on the selected date's month.
        if(mFirstDayInCurrentMonth != null) {
            scrollToPreviousViewedMonth();
        }

        mPreviousMonthBtn.setOnClickListener(mPreviousMonthBtnListener);
        mNextMonthBtn.setOnClickListener(mNextMonthBtnListener);
        // Listeners are attached only after the initial scroll, so that scroll does not reach
        // onMonthChange.
        mCalendarView.setOnCalendarInterceptListener(mCalendarViewListener);
        mCalendarView.setOnCalendarSelectListener(mCalendarViewListener);
        mCalendarView.setOnMonthChangeListener(mCalendarViewListener);
        mTimePicker.setOnValueChangeListener((mTimePicker, newHour, newMinute, newSecond) -> {
            mHour = newHour;
            mMinute = newMinute;
            mSecond = newSecond;
        });
        // Restores the stored time, which is either from the arguments or from the user's last
        // edit.
        mTimePicker.setDate(mHour, mMinute, mSecond);
    }

    /**
     * Joins the chosen day with the picker's time and clamps the result to now. Example: today at
     * 23:00 picked while it is 14:00 returns the current instant.
     */
    public DateTime getSelectedTime() {
        LocalDateTime selectedDate = mSelectedDate.toLocalDateTime();
        DateTime selectedTime = new LocalDateTime(selectedDate.getYear(), selectedDate.getMonthOfYear(), selectedDate.getDayOfMonth(), mHour, mMinute, mSecond).toDateTime();
        DateTime now = new DateTime();

        if (selectedTime.getMillis() > now.getMillis()) {
            return now;
        } else {
            return selectedTime;
        }
    }

    @Override
    public void onGetTimelineDateSuccess(Timeline timeline, DateTime startTime, DateTime endTime) {

        // ignore events from previous calendar month
        if (startTime != mFirstDayInCurrentMonth) {
            return;
        }

        TimelineRecord timelineRecord =  timeline.getTimelineInfoForCamera(mCameraId);

        Map<String, Calendar> calendarEvent = new HashMap<>();
        // The three passes run in this order. A later entry with the same key replaces an earlier
        // one, so motion color wins over continuous color, which wins over unloaded color.
        createCalendarEventsFromTimeline(calendarEvent, timelineRecord.getUnloadedPeriod(), TimelineView.COLOR_BAR_DEFAULT_UNLOADED_RECORDING, startTime.toLocalDateTime(), endTime.toLocalDateTime());
        createCalendarEventsFromTimeline(calendarEvent, timelineRecord.getRecordPeriod(), TimelineView.COLOR_BAR_DEFAULT_CONTINUOUS_RECORDING, startTime.toLocalDateTime(), endTime.toLocalDateTime());
        createCalendarEventsFromTimeline(calendarEvent, timelineRecord.getMotionPeriod(), TimelineView.COLOR_BAR_DEFAULT_MOTION, startTime.toLocalDateTime(), endTime.toLocalDateTime());

        if (mCurrentEvent != null) {
            // Put last so the current-event color overrides any recording color on that day.
            calendarEvent.put(mCurrentEvent.toString(), mCurrentEvent);
        }

        // UI changes must run on the UI thread
        getActivity().runOnUiThread(
                () ->
                {
                    String timelineDesc = timeline.getTimelineInfoForCamera(mCameraId).toString();
                    mCalendarTitleView.setContentDescription(timelineDesc);

                    mCalendarView.setSchemeDate(calendarEvent);
                    mCalendarView.update();
                }
        );

    }

    @Override
    public void onGetTimelineDateFail() {

    }

    // if a user switches to other screens in the app and then come back to the calendar,
    // we have to set calendar to previous viewing month
    private void scrollToPreviousViewedMonth() {
        // Counts whole months between the selected date's month and the month last viewed.
        // Example: selected March 2023 and last viewed November 2022 gives -1*12 + (11 - 3) = -4,
        // so the view steps back four times.
        int yearDiff = mFirstDayInCurrentMonth.getYear() - mSelectedDate.getYear();
        int monthDiff = mFirstDayInCurrentMonth.getMonthOfYear() - mSelectedDate.getMonthOfYear();
        int diff = yearDiff*12 + monthDiff;

        if (diff < 0) {
            for(int i = Math.abs(diff); i != 0; i--) {
                mCalendarView.scrollToPre();
            }
        } else {
            for(int i = diff; i != 0; i--) {
                mCalendarView.scrollToNext();
            }
        }

        LocalDateTime selectedMonth = mFirstDayInCurrentMonth.toLocalDateTime();
        // The scroll calls above do not reach these updates here, so the button, the title and the
        // data are refreshed directly.
        updateButton(selectedMonth.getYear(), selectedMonth.getMonthOfYear());
        updateCalendarTitle(selectedMonth.getYear(), selectedMonth.getMonthOfYear());
        fetchTimelineData();

        // The scroll's month change event is expected later and is swallowed once by
        // onMonthChange.
        mShouldIgnoreOnFirstMonthUpdate = true;
    }

    private class NextMonthBtnListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Animated scroll. The month limit is enforced in onMonthChange and by the disabled
            // state set in updateButton.
            mCalendarView.scrollToNext(true);
        }
    }

    private class PreviousMonthBtnListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mCalendarView.scrollToPre(true);
        }
    }

    private void updateButton(int year, int month) {

        // If current viewed month is the same as CalendarView's Month,
        // disabled nextButton so that user cannot select a date pass current date.
        if (year == mCurrentDateCalendar.getYear() && month == mCurrentDateCalendar.getMonth()) {
            mNextMonthBtn.setEnabled(false);
            mNextMonthBtn.getDrawable().setColorFilter(Color.LTGRAY, android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            mNextMonthBtn.setEnabled(true);
            mNextMonthBtn.getDrawable().setColorFilter(null);
        }

    }

    private void updateCalendarTitle(int year, int month) {

        Locale locale = Locale.getDefault();
        DateFormatSymbols symbols = new DateFormatSymbols(locale);

        // locale-dependent month name
        String[] months = symbols.getMonths();
        String language = locale.getLanguage();

        // month runs from 1 to 12, while getMonths() is indexed from 0.
        String monthOrdinalString = months[month - 1];

        final String title;

        // Finnish month names come back lowercase, so the first letter is raised. An empty name
        // leaves only the year.
        if (language.equals("fi")) {
            // Finnish : (MM) month name --> Make first month letter capitalized --> append year behind
            // Example result -> if current page is displaying march, this string will be "Maaliskuu 2023"
            String newString = "";
            if (monthOrdinalString != null && monthOrdinalString.length() > 0) {
                newString = monthOrdinalString.substring(0, 1).toUpperCase() + monthOrdinalString.substring(1);
            }
            title = newString +" "+ year;
        } else if (language.equals("zh")) {
            // Chinese : year first, then month name
            title = year + " " + monthOrdinalString;
        } else {
            // other language :
            // Example result -> if current page is displaying March 2023, this string will be March 2023
            title = monthOrdinalString + " " + year;
        }

        // UI changes must run on the UI thread
        getActivity().runOnUiThread(
                ()-> mCalendarTitleView.setText(title)
        );
    }

    private void fetchTimelineData() {

        // Requires mFirstDayInCurrentMonth to be set. The range runs from that midnight to the
        // month's last day at the same time of day, or to the end of today if that is sooner.
        DateTime firstDateOfMth = mFirstDayInCurrentMonth;
        // Example: viewing the current month on the 15th caps the end at 23:59:59.999 on the 15th,
        // instead of the 30th or 31st.
        DateTime lastDateOfMth = firstDateOfMth.dayOfMonth().withMaximumValue().getMillis() > mEndOfCurrentDate.getMillis() ?
                mEndOfCurrentDate : firstDateOfMth.dayOfMonth().withMaximumValue();

        if (mPresenter != null) {
            mPresenter.fetchTimeline(mSiteId, mSite, mCameraId, firstDateOfMth, lastDateOfMth);
        }
    }

    private class CalendarViewListener implements CalendarView.OnCalendarInterceptListener,
            CalendarView.OnCalendarSelectListener,
            CalendarView.OnMonthChangeListener {

        @Override
        public boolean onCalendarIntercept(Calendar calendar) {
            // A positive difference means the day lies after today, so returning true blocks
            // selecting future days.
            int c = calendar.differ(mCurrentDateCalendar);
            return c > 0;
        }

        @Override
        public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {

        }

        @Override
        public void onCalendarSelect(Calendar calendar, boolean isClick) {
            // The picked day is stored at midnight. The stored time of day is then joined to it
            // only to check it against now.
            LocalDateTime selectedDateTime = new LocalDateTime(calendar.getYear(), calendar.getMonth(), calendar.getDay(), 0, 0, 0, 0);
            mSelectedDate = selectedDateTime.toDateTime();
            selectedDateTime = new LocalDateTime(selectedDateTime.getYear(), selectedDateTime.getMonthOfYear(), selectedDateTime.getDayOfMonth(), mHour, mMinute, mSecond);
            DateTime selectedTime = selectedDateTime.toDateTime();
            DateTime now = new DateTime();

            LocalDateTime nowLocalTime = now.toLocalDateTime();
            // If today was picked with a later time of day, the picker and the stored fields are
            // moved back to the current time.
            if (selectedTime.getMillis() > now.getMillis()) {
                mTimePicker.setDate(nowLocalTime.getHourOfDay(), nowLocalTime.getMinuteOfHour(), nowLocalTime.getSecondOfMinute());
                mHour = nowLocalTime.getHourOfDay();
                mMinute = nowLocalTime.getMinuteOfHour();
                mSecond = nowLocalTime.getSecondOfMinute();
            }
        }

        @Override
        public void onCalendarOutOfRange(Calendar calendar) {

        }

        @Override
        public void onMonthChange(int year, int month) {

            // After scrolling back to the previously viewed month, the first month change
            // event is ignored since the month has already been updated.
            if (mShouldIgnoreOnFirstMonthUpdate) {
                mShouldIgnoreOnFirstMonthUpdate = false;
                return;
            }

            // if a user scrolls to next month but next month is beyond current month a user can view, return
            // e.g. calendar currently shows March 2019 and a user scrolls to next month (April 2019).
            // we do not allow a user scroll to April because current date is March 2019
            if ((year == mCurrentDateCalendar.getYear() && month > mCurrentDateCalendar.getMonth()) || year > mCurrentDateCalendar.getYear()) {
                mCalendarView.scrollToPre(true);
                return;
            }

            updateButton(year, month);

            LocalDateTime firstDateOfMonth = new LocalDateTime(year, month, 1, 0, 0, 0, 0);

            LocalDateTime selectedDateTime = mSelectedDate.toLocalDateTime();
            // The stored first-of-month changes only when the month differs from the selected
            // date's month. In that month the previous value, or null, is kept.
            if (!(firstDateOfMonth.year() == selectedDateTime.year() && firstDateOfMonth.monthOfYear() == selectedDateTime.monthOfYear())) {
                mFirstDayInCurrentMonth = firstDateOfMonth.toDateTime();
            }

            updateCalendarTitle(year, month);

            // The fetch uses mFirstDayInCurrentMonth, so a response for it passes the identity
            // check in onGetTimelineDateSuccess.
            fetchTimelineData();
        }
    }

    /**
     * Turns each period into one entry per covered day. The start is clamped to the range start
     * and the end day to the range end. Month and year come from the clamped start only.
     */
    private void createCalendarEventsFromTimeline(Map<String, Calendar> result, ArrayList<TimelineRecordPeriod> timelinePeriods, int schemeColor, LocalDateTime startTime, LocalDateTime endTime) {
        for (TimelineRecordPeriod timelinePeriod : timelinePeriods) {
            LocalDateTime eventStartTime = new DateTime(timelinePeriod.mStartTime).toLocalDateTime();
            LocalDateTime eventEndTime = new DateTime(timelinePeriod.mEndTime).toLocalDateTime();

            // Example: range 1 Mar to 31 Mar and a period from 28 Feb 22:00 to 2 Mar 01:00 start
            // on day 1 of March and end on day 2, so 1 and 2 March are marked.
            int startTimeDay = timelinePeriod.mStartTime < startTime.toDateTime().getMillis() ? startTime.getDayOfMonth() : eventStartTime.getDayOfMonth();
            int endTimeDay = eventEndTime.toDateTime().getMillis() > endTime.toDateTime().getMillis() ? endTime.getDayOfMonth() : eventEndTime.getDayOfMonth();

            int mth = timelinePeriod.mStartTime < startTime.toDateTime().getMillis() ? startTime.getMonthOfYear() : eventStartTime.getMonthOfYear();
            int year = timelinePeriod.mStartTime < startTime.toDateTime().getMillis() ? startTime.getYear() : eventStartTime.getYear();

            while (startTimeDay <= endTimeDay) {

                Calendar event = new Calendar();
                event.setYear(year);
                event.setMonth(mth);
                event.setDay(startTimeDay);
                event.setSchemeColor(schemeColor);
                // The key comes from the event's toString(); an existing entry with the same key
                // is replaced.
                result.put(event.toString(), event);

                startTimeDay++;
            }
        }

    }
}
