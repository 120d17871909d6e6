// Stand-in for ExoPlayer 2.6 (com.google.android.exoplayer2), which no registry serves: only what
// player/AMPPlayerWrapper, ManifestCallback and TiledStreamManifestParser use.
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;
import android.util.Pair;
import android.util.Xml;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.XmlPullParserUtil;

import org.joda.time.DateTime;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads a DASH MPD of single-segment representations: Period, AdaptationSet (SupplementalProperty,
 * BaseURL), Representation (BaseURL). The document element is left to
 * parseMediaPresentationDescription.
 */
public abstract class DashManifestParser implements ParsingLoadable.Parser<DashManifest> {

    @Override
    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(inputStream, null);
            if (xpp.next() != XmlPullParser.START_TAG || !"MPD".equals(xpp.getName())) {
                throw new ParserException("inputStream does not contain a valid media presentation description");
            }
            return parseMediaPresentationDescription(xpp, uri.toString());
        } catch (XmlPullParserException e) {
            throw new ParserException(e.getMessage());
        }
    }

    /**
     * Abstract here, so a subclass must read the MPD element itself; ExoPlayer's parser implements
     * this method.
     */
    protected abstract DashManifest parseMediaPresentationDescription(XmlPullParser xpp, String baseUrl)
            throws XmlPullParserException, IOException;

    protected Pair<Period, Long> parsePeriod(XmlPullParser xpp, String baseUrl, long defaultStartMs)
            throws XmlPullParserException, IOException {
        long startMs = parseDuration(xpp, "start", defaultStartMs);
        long durationMs = parseDuration(xpp, "duration", C.TIME_UNSET);
        List<AdaptationSet> adaptationSets = new ArrayList<>();
        boolean seenFirstBaseUrl = false;
        do {
            // Only BaseURL and AdaptationSet children are read and the period id is not kept;
            // ExoPlayer's parser also reads SegmentBase, SegmentList, SegmentTemplate and the id.
            xpp.next();
            if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                if (!seenFirstBaseUrl) {
                    baseUrl = parseBaseUrl(xpp, baseUrl);
                    seenFirstBaseUrl = true;
                }
            } else if (XmlPullParserUtil.isStartTag(xpp, "AdaptationSet")) {
                adaptationSets.add(parseAdaptationSet(xpp, baseUrl));
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "Period"));
        return Pair.create(new Period(startMs, adaptationSets), durationMs);
    }

    private AdaptationSet parseAdaptationSet(XmlPullParser xpp, String baseUrl)
            throws XmlPullParserException, IOException {
        String mimeType = xpp.getAttributeValue(null, "mimeType");
        String codecs = xpp.getAttributeValue(null, "codecs");
        int width = parseInt(xpp, "width", -1);
        int height = parseInt(xpp, "height", -1);
        int audioSamplingRate = parseInt(xpp, "audioSamplingRate", -1);
        String language = xpp.getAttributeValue(null, "lang");
        List<Descriptor> supplementalProperties = new ArrayList<>();
        List<Representation> representations = new ArrayList<>();
        boolean seenFirstBaseUrl = false;
        do {
            xpp.next();
            if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                if (!seenFirstBaseUrl) {
                    baseUrl = parseBaseUrl(xpp, baseUrl);
                    seenFirstBaseUrl = true;
                }
            } else if (XmlPullParserUtil.isStartTag(xpp, "SupplementalProperty")) {
                supplementalProperties.add(new Descriptor(xpp.getAttributeValue(null, "value")));
            } else if (XmlPullParserUtil.isStartTag(xpp, "Representation")) {
                String id = xpp.getAttributeValue(null, "id");
                int bitrate = parseInt(xpp, "bandwidth", -1);
                String repMimeType = attribute(xpp, "mimeType", mimeType);
                String repCodecs = attribute(xpp, "codecs", codecs);
                int repWidth = parseInt(xpp, "width", width);
                int repHeight = parseInt(xpp, "height", height);
                int repSamplingRate = parseInt(xpp, "audioSamplingRate", audioSamplingRate);
                String repBaseUrl = baseUrl;
                do {
                    xpp.next();
                    if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                        repBaseUrl = parseBaseUrl(xpp, baseUrl);
                    }
                } while (!XmlPullParserUtil.isEndTag(xpp, "Representation"));
                Format format = buildFormat(id, repMimeType, repWidth, repHeight, -1f, -1, repSamplingRate,
                        bitrate, language, 0, Collections.<Descriptor>emptyList(), repCodecs);
                // Every representation becomes single-segment with just its BaseURL, whatever
                // segment elements it has; ExoPlayer's parser builds multi-segment representations
                // from SegmentList or SegmentTemplate.
                representations.add(new Representation.SingleSegmentRepresentation(format, Uri.parse(repBaseUrl)));
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "AdaptationSet"));
        return new AdaptationSet(representations, supplementalProperties);
    }

    protected Format buildFormat(String id, String containerMimeType, int width, int height, float frameRate,
            int audioChannels, int audioSamplingRate, int bitrate, String language, int selectionFlags,
            List<Descriptor> accessibilityDescriptors, String codecs) {
        // Always a video container format, with channels, sampling rate, language and
        // accessibility dropped; ExoPlayer's buildFormat picks a video, audio or text format from
        // the MIME type.
        return Format.createVideoContainerFormat(id, containerMimeType, null, codecs, bitrate, width, height,
                frameRate, null, selectionFlags);
    }

    /** The element's text resolved against the parent base URL. */
    protected String parseBaseUrl(XmlPullParser xpp, String parentBaseUrl)
            throws XmlPullParserException, IOException {
        String text = xpp.nextText().trim();
        if (parentBaseUrl == null || parentBaseUrl.isEmpty()) {
            return text;
        }
        return java.net.URI.create(parentBaseUrl).resolve(text).toString();
    }

    protected UtcTimingElement parseUtcTiming(XmlPullParser xpp) {
        // The element's attributes are not read; ExoPlayer's parser keeps its schemeIdUri and
        // value.
        return new UtcTimingElement();
    }

    /** An xs:dateTime attribute in ms since the epoch. */
    protected static long parseDateTime(XmlPullParser xpp, String name, long defaultValue) throws ParserException {
        String value = xpp.getAttributeValue(null, name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return DateTime.parse(value).getMillis();
        } catch (IllegalArgumentException e) {
            throw new ParserException("Invalid date/time: " + value);
        }
    }

    /** An xs:duration attribute (e.g. PT5M, PT1.5S) in ms. */
    protected static long parseDuration(XmlPullParser xpp, String name, long defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        if (value == null) {
            return defaultValue;
        }
        // Joda's toStandardDuration throws for a period with years or months, such as P1M, which
        // ExoPlayer's xs:duration parser accepts.
        return org.joda.time.Period.parse(value).toStandardDuration().getMillis();
    }

    private static int parseInt(XmlPullParser xpp, String name, int defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    private static String attribute(XmlPullParser xpp, String name, String defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : value;
    }
}
