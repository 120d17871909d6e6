/*
 * Collects per-camera timeline data for one request, keyed by camera id, together with the window
 * start, a duration, the request time and a storage mode. The constructor turns each TimelineInfo
 * into a TimelineRecord, which parses the server's record, motion and unloaded periods. Callers
 * then read a camera's data through getTimelineInfoForCamera. Instances compare and hash by
 * request time alone.
 */
package com.obtetra.acc_mobile.data.objects.Timeline;

import com.obtetra.acc_mobile.models.response.TimelineInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class Timeline {
    // camera id, camera data
    private HashMap<String, TimelineRecord> mTimelineInfos = new HashMap<>();
    private long mStartTime;
    private long mRequestTime;

    private long mDuration;
    private Storage mStorage;

    public Timeline(long startTime, long endTime, long requestTime, Storage storage, ArrayList<TimelineInfo> timelineInfoArrayList) throws IllegalArgumentException {
        this.mRequestTime = requestTime;
        this.mStartTime = startTime;
        this.mStorage = storage;
        // Negative windows are clamped, so start 1000 and end 4000 give 3000, but start 1000 and
        // end 500 give 0 rather than -500.
        this.mDuration = 0 <= (endTime - startTime) ? (endTime - startTime) : 0;
        for (TimelineInfo timelineInfo : timelineInfoArrayList) {
            TimelineRecord cameraTimeline = new TimelineRecord(timelineInfo);
            // A repeated camera id replaces the earlier entry, so only the last TimelineInfo for
            // that camera survives.
            mTimelineInfos.put(timelineInfo.cameraId, cameraTimeline);
        }
    }

    /**
     * Returns null for a camera id that was not in the constructor's list.
     */
    public TimelineRecord getTimelineInfoForCamera(String cameraId) {
        return mTimelineInfos.get(cameraId);
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getRequestTime() {
        return mRequestTime;
    }

    public Storage getStorage() {
        return mStorage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Timeline timeline = (Timeline) o;
        // Only the request time is compared, so two timelines with different cameras or windows
        // but the same request time are equal, and hashCode follows the same rule.
        return mRequestTime == timeline.mRequestTime;
    }

    @Override
    public int hashCode() {

        return Objects.hash(mRequestTime);
    }

    @Override
    public String toString() {
        return "Timeline{" +
                "mTimelineInfos=" + mTimelineInfos +
                ", mStartTime=" + mStartTime +
                ", mRequestTime=" + mRequestTime +
                ", mDuration=" + mDuration +
                ", mStorage=" + mStorage +
                '}';
    }

    public enum Storage {
        ALL,
        LAYER_1,
        LAYER_2,
        NOT_SUPPORTED;
    }
}
