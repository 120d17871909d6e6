/*
 * Builds a composite hour/minute/second picker from NumberPicker widgets and inflates a 24-hour or
 * 12-hour layout according to the device's time-format setting. In 12-hour mode an extra AM/PM
 * picker is present, and the two pickers are combined into a 0–23 hour. Each picker's change
 * listener updates the cached mHour, mMinute and mSecond, then passes all three to the optional
 * OnTimeChangeListener. setDate maps a 0–23 hour back onto the pickers using the inverse rule.
 */
package com.obtetra.acc_mobile.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.obtetra.acc_mobile.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TimePicker extends FrameLayout {
    private NumberPicker mHourPicker;
    private NumberPicker mMinutePicker;
    /**
     * AM/PM picker: it holds 0 for AM and 1 for PM, and it is only set in 12-hour mode, so it
     * stays null with the 24-hour layout.
     */
    private NumberPicker mClockPicker;
    private NumberPicker mSecondPicker;
    private OnTimeChangeListener mListener;
    private boolean mIs24HrFormat;
    /**
     * Cached values start at zero and are what the listener receives. Each value is always on the
     * 24-hour scale, whichever layout is shown.
     */
    private int mHour = 0;
    private int mMinute = 0;
    private int mSecond = 0;

    public interface OnTimeChangeListener {
        public void OnTimeChange(TimePicker view, int hour, int minute, int second);
    }

    public TimePicker(Context context) {
        super(context);
        initView(context);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        final LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view;

        context.getContentResolver();

        // The layout choice is made once at construction. A later change of the system setting
        // does not affect an existing view.
        if (DateFormat.is24HourFormat(context)) {
            view = inflater.inflate(R.layout.view_timepicker_24hr, this, true);

            mIs24HrFormat = true;
        } else {
            view = inflater.inflate(R.layout.view_timepicker_12hr, this, true);

            mIs24HrFormat = false;

            mClockPicker = view.findViewById(R.id.clock);
        }

        mHourPicker = view.findViewById(R.id.hours);
        mMinutePicker = view.findViewById(R.id.minutes);
        mSecondPicker = view.findViewById(R.id.seconds);

        // Must run after the findViewById calls, since it configures and attaches listeners to
        // those pickers.
        configureUi();
    }

    private void configureUi() {
        if (mIs24HrFormat) {
            mHourPicker.setMinValue(0);
            mHourPicker.setMaxValue(23);
        } else {
            // The 12-hour dial runs 1–12, and the AM/PM picker turns it into 0–23; 12 with AM
            // means hour 0.
            mHourPicker.setMinValue(1);
            mHourPicker.setMaxValue(12);

            mClockPicker.setMinValue(0);
            mClockPicker.setMaxValue(1);

            // Index 0 shows the AM label and index 1 the PM label, matching the clock values used
            // in getHourBySelectedHourAndClock.
            mClockPicker.setDisplayedValues(getLocalizedClockString());
            mClockPicker.setValue(0);
        }

        mMinutePicker.setMinValue(0);
        mMinutePicker.setMaxValue(59);

        mSecondPicker.setMinValue(0);
        mSecondPicker.setMaxValue(59);

        mHourPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            if (mIs24HrFormat) {
                mHour = newVal;
            } else {
                // In 12-hour mode the hour depends on the current AM/PM selection, so hour 3 with
                // PM selected gives 15.
                mHour = getHourBySelectedHourAndClock(newVal, mClockPicker.getValue());
            }

            if (mListener == null) {
                return;
            }

            mListener.OnTimeChange(TimePicker.this, mHour, mMinute, mSecond);
        });

        mMinutePicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            mMinute = newVal;

            if (mListener == null) {
                return;
            }

            mListener.OnTimeChange(TimePicker.this, mHour, newVal, mSecond);
        });

        mSecondPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            mSecond = newVal;

            if (mListener == null) {
                return;
            }

            mListener.OnTimeChange(TimePicker.this, mHour, mMinute, newVal);
        });

        if (mClockPicker != null) {
            mClockPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
                // Switching AM/PM recomputes the hour from the unchanged hour dial, so 3 turns
                // into 15 and back to 3.
                mHour = getHourBySelectedHourAndClock(mHourPicker.getValue(),

                        newVal);

                if (mListener == null) {
                    return;
                }

                mListener.OnTimeChange(TimePicker.this, mHour, mMinute, mSecond);
            });
        }
    }

    public void setOnValueChangeListener(OnTimeChangeListener listener) {
        mListener = listener;
    }

    /**
     * Expects hour in 0–23 and minute and second in 0–59. It writes the cache directly and moves
     * the pickers without going through the change listeners.
     */
    public void setDate(int hour, int minute, int second) {
        mHour = hour;
        mMinute = minute;
        mSecond = second;

        if (mIs24HrFormat) {
            mHourPicker.setValue(hour);
        } else {
            // Inverse of getHourBySelectedHourAndClock: 0 maps to 12 AM, 12 to 12 PM, 15 to 3 PM
            // and 9 to 9 AM.
            if (hour == 0) {
                mHourPicker.setValue(12);
                mClockPicker.setValue(0);
            } else if (hour == 12) {
                mHourPicker.setValue(12);
                mClockPicker.setValue(1);
            } else if (hour < 12) {
                mHourPicker.setValue(hour);
                mClockPicker.setValue(0);
            } else {
                mHourPicker.setValue(hour - 12);
                mClockPicker.setValue(1);
            }
        }

        mMinutePicker.setValue(minute);
        mSecondPicker.setValue(second);
    }

    /**
     * Formats midnight and 13:00 UTC with the Joda "aa" pattern to get the default locale's AM and
     * PM markers.
     */
    private static String[] getLocalizedClockString() {
        final DateTime time = new DateTime(0L, DateTimeZone.UTC);
        return new String[]{time.toString("aa"),
                time.plusHours(13).toString("aa")};
    }

    /**
     * Converts a 1–12 dial value and a clock of 0 (AM) or 1 (PM) to 0–23: 12 AM gives 0, 12 PM
     * gives 12, 7 PM gives 19.
     */
    private int getHourBySelectedHourAndClock(int hour, int clock) {
        if (clock == 0) {
            return hour == 12 ? 0 : hour;
        }

        return hour == 12 ? hour : 12 + hour;
    }

}
