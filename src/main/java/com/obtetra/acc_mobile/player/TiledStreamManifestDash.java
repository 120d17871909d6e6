/*
 * Carries everything ExoPlayer's DashManifest holds plus the availability end time, which the
 * superclass constructor has no parameter for. The constructor forwards the standard values and
 * keeps the end time in its own field.
 */
package com.obtetra.acc_mobile.player;

import android.net.Uri;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.UtcTimingElement;

import java.util.List;

/**
 * A DASH manifest that also keeps the MPD's availabilityEndTime (ms since the epoch, or
 * C.TIME_UNSET when absent).
 */
public class TiledStreamManifestDash extends DashManifest {
    public final long availabilityEndTime;

    public TiledStreamManifestDash(long availabilityStartTime, long availabilityEndTime, long durationMs,
            long minBufferTimeMs, boolean dynamic, long minUpdateTimeMs, long timeShiftBufferDepthMs,
            long suggestedPresentationDelayMs, UtcTimingElement utcTiming, Uri location, List<Period> periods) {
        // Every argument except availabilityEndTime is forwarded, in the superclass's order.
        super(availabilityStartTime, durationMs, minBufferTimeMs, dynamic, minUpdateTimeMs, timeShiftBufferDepthMs,
                suggestedPresentationDelayMs, utcTiming, location, periods);
        this.availabilityEndTime = availabilityEndTime;
    }
}
