/*
 * Holds one period's start, duration and end as public mutable fields, stored exactly as passed.
 * The constructor does not check that the duration equals end minus start, and TimelineRecord
 * passes 0 when the end precedes the start.
 */
package com.obtetra.acc_mobile.data.objects.Timeline;

public class TimelineRecordPeriod {
    public long mStartTime;
    public long mDuration;
    public long mEndTime;

    public TimelineRecordPeriod(long startTime, long duration, long endTime) {
        mStartTime = startTime;
        mDuration = duration;
        mEndTime = endTime;
    }

    @Override
    public String toString() {
        return "TimelineRecordPeriod{" +
                "mStartTime=" + mStartTime +
                ", mDuration=" + mDuration +
                ", mEndTime=" + mEndTime +
                '}';
    }
}
