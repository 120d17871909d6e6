// Stand-in for com.haibin.calendarview.Calendar (CalendarView 3.x, never served by a reachable
// registry): one day of the month grid, with its scheme colour.
package com.haibin.calendarview;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

public final class Calendar implements Serializable {
    private int year;
    private int month;
    private int day;
    private int schemeColor;
    private boolean currentMonth;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /** 1 to 12. */
    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getSchemeColor() {
        return schemeColor;
    }

    public void setSchemeColor(int schemeColor) {
        this.schemeColor = schemeColor;
    }

    /** True for the days of the month a MonthView shows, false for the adjacent months' days. */
    public boolean isCurrentMonth() {
        return currentMonth;
    }

    void setCurrentMonth(boolean currentMonth) {
        this.currentMonth = currentMonth;
    }

    /**
     * Decided by a non-zero colour here; the library's Calendar decides it from its scheme text or
     * scheme list, so a day whose scheme colour is 0 counts as having no scheme here.
     */
    public boolean hasScheme() {
        return schemeColor != 0;
    }

    /** Local midnight at the start of the day. */
    public long getTimeInMillis() {
        return toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Days from calendar to this day: positive when this day is later. */
    public int differ(Calendar calendar) {
        return (int) (toLocalDate().toEpochDay() - calendar.toLocalDate().toEpochDay());
    }

    LocalDate toLocalDate() {
        return LocalDate.of(year, month, day);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Calendar)) {
            return false;
        }
        Calendar c = (Calendar) o;
        return c.year == year && c.month == month && c.day == day;
    }

    @Override
    public int hashCode() {
        return (year * 100 + month) * 100 + day;
    }

    /** yyyyMMdd, the key of CalendarView.setSchemeDate's map. */
    @Override
    public String toString() {
        return String.format(Locale.US, "%04d%02d%02d", year, month, day);
    }
}
