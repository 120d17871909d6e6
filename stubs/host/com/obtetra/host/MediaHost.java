// Stand-in for the device's media decoders, which Robolectric lacks: registers H.264/H.265 decoders
// with Robolectric's ShadowMediaCodec so that the player's MediaCodec.createDecoderByType finds them.
package com.obtetra.host;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowMediaCodec;

public final class MediaHost {

    /** Input buffers hold a large access unit; output buffers one 1080p I420 picture. */
    private static final int INPUT_BUFFER_SIZE = 2 * 1024 * 1024;
    private static final int OUTPUT_BUFFER_SIZE = 1920 * 1080 * 3 / 2;

    private MediaHost() {
    }

    /** Call from a test's @Before: decoders pass each input through to an output buffer. */
    public static void registerDecoders() {
        // The output is the input copied unchanged, not a decoded picture as a device decoder
        // gives.
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(
                INPUT_BUFFER_SIZE, OUTPUT_BUFFER_SIZE, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, config);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC, config);
    }
}
