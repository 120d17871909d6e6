package com.obtetra.acc_mobile.data.objects.Timeline;

import com.obtetra.acc_mobile.models.response.TimelineInfo;
import com.obtetra.acc_mobile.models.response.TimelineRecordInfo;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * This class contains a data structure to hold timeline data from a camera.
 */
public class TimelineRecord {
    private ArrayList<TimelineRecordPeriod> mRecordPeriod = new ArrayList<>();
    private ArrayList<TimelineRecordPeriod> mMotionPeriod = new ArrayList<>();
    private ArrayList<TimelineRecordPeriod> mUnloadedPeriod = new ArrayList<>();

    /**
     * Timeline Record represents up to 3 timeline records for each camera:
     * <p>
     * Record - recorded from the camera
     * Motion period - motion periods for the camera
     * Unloaded - unloaded periods for the camera
     *
     * @param timelineInfo - timeline arrays received from the server
     * @throws IllegalArgumentException
     */
    public TimelineRecord(TimelineInfo timelineInfo) throws IllegalArgumentException {
        // Each list is left empty when its source array is null.
        if (timelineInfo.recordInfos != null) {
            processRecordInfoData(timelineInfo.recordInfos, mRecordPeriod);
        }

        if (timelineInfo.motionInfos != null) {
            processRecordInfoData(timelineInfo.motionInfos, mMotionPeriod);
        }

        if (timelineInfo.unloadedInfos != null) {
            processRecordInfoData(timelineInfo.unloadedInfos, mUnloadedPeriod);
        }
    }

    /**
     * Getters hand out the stored lists themselves, so a caller's changes show up in this record.
     */
    public ArrayList<TimelineRecordPeriod> getMotionPeriod() {
        return mMotionPeriod;
    }

    public ArrayList<TimelineRecordPeriod> getRecordPeriod() {
        return mRecordPeriod;
    }

    public ArrayList<TimelineRecordPeriod> getUnloadedPeriod() {
        return mUnloadedPeriod;
    }

    /**
     * Converts each server entry to a UTC period and appends it in input order. An entry whose
     * conversion throws is skipped, so the output can be shorter than the input.
     */
    private void processRecordInfoData(ArrayList<TimelineRecordInfo> timelineRecordInfos, ArrayList<TimelineRecordPeriod> timelineRecordPeriods) {
        for (TimelineRecordInfo timelineRecordInfo : timelineRecordInfos) {
            try {
                DateTime startDateTime = new DateTime(timelineRecordInfo.start, DateTimeZone.UTC);
                DateTime endDateTime = new DateTime(timelineRecordInfo.end, DateTimeZone.UTC);

                long duraion = endDateTime.getMillis() - startDateTime.getMillis();
                // A negative span clamps the duration to 0, but the end time is kept as given.
                // Start 5000 and end 3000 yields duration 0 and end 3000.
                duraion = 0 <= duraion ? endDateTime.getMillis() - startDateTime.getMillis() : 0;
                TimelineRecordPeriod period = new TimelineRecordPeriod(startDateTime.getMillis(), duraion, endDateTime.getMillis());
                timelineRecordPeriods.add(period);
            } catch (Exception ex) {
                // no need to handle anything here
            }
        }
    }

    @Override
    public String toString() {
        return "TimelineRecord{" +
                "mRecordPeriod=" + mRecordPeriod +
                ", mMotionPeriod=" + mMotionPeriod +
                ", mUnloadedPeriod=" + mUnloadedPeriod +
                '}';
    }
}
