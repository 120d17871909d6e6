/*
 * Sends a 440 Hz sine through one AudioConverterOpus frame by frame, encoding and decoding each
 * frame at once, then checks the encoded size and how well the output matches the input. The frame
 * length in samples is half the converter's frame size in bytes, since each sample is two bytes.
 */
package com.obtetra.acc_mobile.commons.audio;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.obtetra.host.HostTestRunner;

/** Talk-down audio: 20 ms PCM frames go through Opus and back, and the tone survives. */
@RunWith(HostTestRunner.class)
public class AudioConverterOpusTest {

    @Test
    public void sineSurvivesOpusRoundTrip() {
        AudioConverterOpus converter = new AudioConverterOpus();
        int frame = converter.getOpusFrameSizeInBytes() / 2;
        // With 20 ms frames at 48 kHz (960 samples), 25 frames give half a second of tone.
        int frames = 25;
        short[] input = new short[frame * frames];
        for (int i = 0; i < input.length; i++) {
            input[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 48000.0));
        }

        short[] output = new short[input.length];
        byte[] packet = new byte[2880];
        int encodedBytes = 0;
        for (int f = 0; f < frames; f++) {
            int length = converter.encodeToOpus(Arrays.copyOfRange(input, f * frame, (f + 1) * frame), packet);
            assertTrue("encode failed: " + length, length > 0);
            encodedBytes += length;
            short[] pcm = new short[frame];
            int decoded = converter.decodeFromOpus(Arrays.copyOf(packet, length), pcm);
            // Each decode must give back exactly one frame of samples, so the output lines up
            // frame for frame with the input.
            assertTrue("decode failed: " + decoded, decoded == frame);
            System.arraycopy(pcm, 0, output, f * frame, frame);
        }
        // Compressed: far fewer bytes than the 2 bytes per sample that went in.
        assertTrue(encodedBytes < input.length * 2 / 4);

        // Opus delays the signal a few ms: take the best-aligned normalized correlation, skipping
        // the first frames while the encoder settles.
        int from = frame * 5;
        double best = 0;
        // Tries delays of up to 960 samples, 20 ms at 48 kHz, and keeps the best score, which is 1
        // for a perfect match.
        for (int lag = 0; lag < 960; lag++) {
            double dot = 0, a = 0, b = 0;
            for (int i = from; i + lag < input.length; i++) {
                dot += input[i] * (double) output[i + lag];
                a += input[i] * (double) input[i];
                b += output[i + lag] * (double) output[i + lag];
            }
            best = Math.max(best, dot / Math.sqrt(a * b));
        }
        // Above 0.9 means the decoded tone keeps the input's shape once the delay is allowed for.
        assertTrue("correlation " + best, best > 0.9);
    }
}
