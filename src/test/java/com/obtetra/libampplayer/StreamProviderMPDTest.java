/*
 * Feeds a live (type dynamic) MPD through AMPUtil.parseMPD and then StreamProviderMPD with a 4096
 * by 4096 device limit, and checks the background, tile and audio streams it exposes, with their
 * URLs, sizes and placements, and the start time and duration. Each SRD value follows the
 * MPEG-DASH SRD order: source id, x, y, width, height, total width, total height, all in source
 * pixels.
 */
package com.obtetra.libampplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.util.Size;

import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream;
import com.obtetra.libampplayer.AMPStreamProvider.StreamProviderMPD;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.obtetra.host.HostTestRunner;

/** A live MPD goes through parseMPD and StreamProviderMPD as LiveFragmentPresenter does it. */
@RunWith(HostTestRunner.class)
public class StreamProviderMPDTest {

    /**
     * Both background representations share one full-frame SRD, the tile has no bandwidth
     * attribute, and every BaseURL carries XML-escaped ampersands.
     */
    private static final String MPD =
            "<MPD profiles=\"urn:mpeg:dash:profile:isoff-live:2011\" type=\"dynamic\" minBufferTime=\"PT1S\"\n"
            + "     availabilityStartTime=\"2024-01-01T10:00:00Z\" mediaPresentationDuration=\"PT5M\">\n"
            + "  <Period>\n"
            + "    <AdaptationSet>\n"
            + "      <SupplementalProperty schemeIdUri=\"urn:mpeg:dash:srd:2014\" value=\"0,0,0,1920,1080,1920,1080\"/>\n"
            + "      <Representation id=\"bg_hi\" bandwidth=\"4000000\" width=\"1920\" height=\"1080\" mimeType=\"video/mp4\" codecs=\"avc1.640028\">\n"
            + "        <BaseURL>/mt/api/rest/v1/media?session=S&amp;cameraId=C&amp;ctx=bg_hi</BaseURL>\n"
            + "      </Representation>\n"
            + "      <Representation id=\"bg_huge\" bandwidth=\"9000000\" width=\"7680\" height=\"4320\" mimeType=\"video/mp4\" codecs=\"avc1.640033\">\n"
            + "        <BaseURL>/mt/api/rest/v1/media?session=S&amp;cameraId=C&amp;ctx=bg_huge</BaseURL>\n"
            + "      </Representation>\n"
            + "    </AdaptationSet>\n"
            + "    <AdaptationSet>\n"
            + "      <SupplementalProperty schemeIdUri=\"urn:mpeg:dash:srd:2014\" value=\"1,960,0,960,540,1920,1080\"/>\n"
            + "      <Representation id=\"tile1\" width=\"960\" height=\"540\" mimeType=\"video/mp4\" codecs=\"avc1.640020\">\n"
            + "        <BaseURL>/mt/api/rest/v1/media?session=S&amp;cameraId=C&amp;ctx=tile1</BaseURL>\n"
            + "      </Representation>\n"
            + "    </AdaptationSet>\n"
            + "    <AdaptationSet>\n"
            + "      <SupplementalProperty schemeIdUri=\"urn:avg:audiotrack:v1\" value=\"mic00\"/>\n"
            + "      <Representation id=\"audio0\" mimeType=\"audio/webm\" codecs=\"opus\" audioSamplingRate=\"48000\">\n"
            + "        <BaseURL>/mt/api/rest/v1/media?session=S&amp;cameraId=C&amp;ctx=audio0</BaseURL>\n"
            + "      </Representation>\n"
            + "    </AdaptationSet>\n"
            + "  </Period>\n"
            + "</MPD>\n";

    @Test
    public void liveMpdGivesBackgroundStreamTileAndMicrophone() {
        StreamProviderMPD provider = new StreamProviderMPD(AMPUtil.parseMPD(MPD), new Size(4096, 4096));

        // The 8K background is beyond the device limit and dropped; the 1080p one stays full frame.
        AMPVideoStream background = provider.getVideoStream("bg_hi");
        assertTrue(background.isBackgroundStream());
        // The XML parser turns each &amp; into &, so the URL is compared unescaped.
        assertEquals("/mt/api/rest/v1/media?session=S&cameraId=C&ctx=bg_hi", background.getContentUrl());
        assertEquals(new Size(1920, 1080), background.getResolution());
        // Full frame in GL coordinates: x runs from 0/1920*2-1 = -1 to 1920/1920*2-1 = 1, and y
        // from 1-0/1080*2 = 1 down to 1-1080/1080*2 = -1; RectF takes left, top, right, bottom.
        assertEquals(new RectF(-1f, 1f, 1f, -1f), background.getRect());
        // A dropped representation is looked up as null, not as an error.
        assertNull(provider.getVideoStream("bg_huge"));

        // The tile covers the right half of the top row: x 0..1 and y 1..0 in GL coordinates.
        AMPVideoStream tile = provider.getVideoStream("tile1");
        assertFalse(tile.isBackgroundStream());
        // The ROI stays in source pixels: its left is the SRD x of 960.
        assertEquals(960f, tile.getRoi().getLeft(), 0f);
        // Worked: left 960/1920*2-1 = 0, right (960+960)/1920*2-1 = 1, top 1-0/1080*2 = 1, bottom
        // 1-540/1080*2 = 0.
        assertEquals(new RectF(0f, 1f, 1f, 0f), tile.getRect());
        // Only bg_hi and tile1 count, because bg_huge is not kept.
        assertEquals(2, provider.getVideoStreams().size());

        AMPAudioStream audio = provider.getAudioStream("audio0");
        // The set's urn:avg:audiotrack:v1 property with value mic00 is expected to give this
        // track.
        assertEquals(AMPAudioStream.TRACK.CAMERA_MICROPHONE, audio.getTrack());
        // Boxed so that assertEquals compares it with the Integer the getter returns.
        assertEquals(Integer.valueOf(48000), audio.getAudioSamplingRate());

        // Expected to hold even though the MPD listed a representation larger than the device
        // limit, since that representation was not kept.
        assertTrue(provider.isVideoDimenSupportedByDevice());
        assertFalse(provider.shouldFallbackToImagePolling());
        // availabilityStartTime in epoch milliseconds; its trailing Z makes it UTC.
        assertEquals(1704103200000L, (long) provider.getStartTime());
        // PT5M is five minutes: 5 * 60 * 1000 = 300000 ms.
        assertEquals(5 * 60 * 1000L, (long) provider.getDuration());
    }
}
