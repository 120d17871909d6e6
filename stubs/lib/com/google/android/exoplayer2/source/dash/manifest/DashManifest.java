// Stand-in for ExoPlayer 2.6 (com.google.android.exoplayer2), which no registry serves: only what
// player/AMPPlayerWrapper, ManifestCallback and TiledStreamManifestParser use.
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;

import java.util.List;

/** A parsed MPD: availability start, duration and periods (times in ms). */
public class DashManifest {
    public final long availabilityStartTime;
    public final long duration;
    private final List<Period> periods;

    /**
     * Keeps only availability start, duration and periods; ExoPlayer's DashManifest also stores
     * the other arguments as fields.
     */
    public DashManifest(long availabilityStartTime, long durationMs, long minBufferTimeMs, boolean dynamic,
            long minUpdatePeriodMs, long timeShiftBufferDepthMs, long suggestedPresentationDelayMs,
            UtcTimingElement utcTiming, Uri location, List<Period> periods) {
        this.availabilityStartTime = availabilityStartTime;
        this.duration = durationMs;
        this.periods = periods;
    }

    public final int getPeriodCount() {
        return periods.size();
    }

    public final Period getPeriod(int index) {
        return periods.get(index);
    }
}
