/*
 * Parses a DASH MPD into a TiledStreamManifestDash, which the manifest callback casts its result
 * to. It reads root timing attributes, walks the top-level elements until the closing MPD tag
 * collecting periods, then fills a missing duration from the end of the last period. Format
 * building is overridden so every representation becomes a video container format.
 */
package com.obtetra.acc_mobile.player;

import android.net.Uri;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Descriptor;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.UtcTimingElement;
import com.google.android.exoplayer2.util.XmlPullParserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class to parse the tiled stream manifest retrieved from the media server.
 */
public class TiledStreamManifestParser extends DashManifestParser {
    /**
     * Only id, container MIME type, codecs, bitrate, size, frame rate and selection flags are
     * kept; channels, sampling rate, language and accessibility are dropped and the sample MIME
     * type is null. Audio is still told apart downstream because the container MIME type passes
     * through.
     */
    @Override
    protected Format buildFormat(String id, String containerMimeType, int width, int height,
            float frameRate, int audioChannels, int audioSamplingRate, int bitrate, String language,
            int selectionFlags, List<Descriptor> accessibilityDescriptors, String codecs) {
        return Format.createVideoContainerFormat(id, containerMimeType, null, codecs, bitrate,
                width, height, frameRate, null, selectionFlags);
    }

    @Override
    protected DashManifest parseMediaPresentationDescription(
            XmlPullParser xpp, String documentBaseUrl)
            throws XmlPullParserException, IOException {
        long availabilityStartTime = parseDateTime(xpp, "availabilityStartTime", C.TIME_UNSET);
        long availabilityEndTime = parseDateTime(xpp, "availabilityEndTime", C.TIME_UNSET);
        long durationMs = parseDuration(xpp, "mediaPresentationDuration", C.TIME_UNSET);
        long minBufferTimeMs = parseDuration(xpp, "minBufferTime", C.TIME_UNSET);

        String typeString = xpp.getAttributeValue(null, "type");
        // Only type="dynamic" counts as live; the update period, time-shift depth and presentation
        // delay are read only then and are otherwise unset.
        boolean dynamic = typeString != null && typeString.equals("dynamic");
        long minUpdateTimeMs = dynamic
                ? parseDuration(xpp, "minimumUpdatePeriod", C.TIME_UNSET) : C.TIME_UNSET;
        long timeShiftBufferDepthMs = dynamic
                ? parseDuration(xpp, "timeShiftBufferDepth", C.TIME_UNSET) : C.TIME_UNSET;
        long suggestedPresentationDelayMs = dynamic
                ? parseDuration(xpp, "suggestedPresentationDelay", C.TIME_UNSET) : C.TIME_UNSET;
        UtcTimingElement utcTiming = null;
        Uri location = null;

        List<Period> periods = new ArrayList<>();
        // A static presentation starts its first period at 0; a dynamic one has no default start.
        long nextPeriodStartMs = dynamic ? C.TIME_UNSET : 0;
        boolean seenEarlyAccessPeriod = false;
        boolean seenFirstBaseUrl = false;
        String baseUrl = documentBaseUrl;
        do {
            xpp.next();
            if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                // Only the first BaseURL changes the base for the periods; for UTCTiming and
                // Location the last one wins.
                if (!seenFirstBaseUrl) {
                    baseUrl = parseBaseUrl(xpp, baseUrl);
                    seenFirstBaseUrl = true;
                }
            } else if (XmlPullParserUtil.isStartTag(xpp, "UTCTiming")) {
                utcTiming = parseUtcTiming(xpp);
            } else if (XmlPullParserUtil.isStartTag(xpp, "Location")) {
                location = Uri.parse(xpp.nextText());
            } else if (XmlPullParserUtil.isStartTag(xpp, "Period") && !seenEarlyAccessPeriod) {
                // A Period's duration attribute replaces the document duration, keeping the
                // current value when absent.
                durationMs = parseDuration(xpp, "duration", durationMs);
                Pair<Period, Long> periodWithDurationMs = parsePeriod(
                        xpp, baseUrl, nextPeriodStartMs);
                Period period = periodWithDurationMs.first;
                // A period without a known start stops further period parsing when live, and fails
                // a static manifest.
                if (period.startMs == C.TIME_UNSET) {
                    if (dynamic) {
                        seenEarlyAccessPeriod = true;
                    } else {
                        throw new ParserException("Unable to determine start of period " + periods.size());
                    }
                } else {
                    long periodDurationMs = periodWithDurationMs.second;
                    // The next period starts where this one ends, e.g. start 0 and duration 30000
                    // give 30000; an unknown duration leaves it unknown.
                    nextPeriodStartMs = periodDurationMs == C.TIME_UNSET ? C.TIME_UNSET
                            : (period.startMs + periodDurationMs);
                    periods.add(period);
                }
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "MPD"));

        // When periods of known length were read, the end of the last one becomes the duration,
        // e.g. 30000 for the single period above.
        if (durationMs == C.TIME_UNSET) {
            if (nextPeriodStartMs != C.TIME_UNSET) {
                // If we know the end time of the final period, we can use it as the duration.
                durationMs = nextPeriodStartMs;
            }
        }

        if (periods.isEmpty()) {
            throw new ParserException("No periods found.");
        }

        return new TiledStreamManifestDash(availabilityStartTime, availabilityEndTime, durationMs,
                minBufferTimeMs, dynamic, minUpdateTimeMs, timeShiftBufferDepthMs,
                suggestedPresentationDelayMs, utcTiming, location, periods);
    }
}
