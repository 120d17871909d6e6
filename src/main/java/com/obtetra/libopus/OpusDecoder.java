/*
 * Wraps a concentus decoder fixed at 48 kHz mono. initDefault must succeed before either decode
 * overload is used, and every decode reports a failure as -1 instead of throwing.
 */
package com.obtetra.libopus;

import io.github.jaredmdobson.concentus.OpusException;

/**
 * Opus decoder to 48 kHz mono 16-bit PCM, on the pure-Java Opus port (concentus). A failed call
 * returns -1.
 */
public class OpusDecoder {

    private static final int SAMPLING_RATE = 48000;
    private static final int CHANNELS = 1;

    /**
     * Null until initDefault succeeds, and set back to null when construction throws.
     */
    private io.github.jaredmdobson.concentus.OpusDecoder decoder;

    /** 48 kHz, mono. */
    public boolean initDefault() {
        try {
            decoder = new io.github.jaredmdobson.concentus.OpusDecoder(SAMPLING_RATE, CHANNELS);
            return true;
        } catch (OpusException e) {
            decoder = null;
            return false;
        }
    }

    /** Decodes one packet into little-endian 16-bit bytes; returns the number of bytes written. */
    public int decode(byte[] opus, byte[] pcmOut, int frameSize) {
        try {
            // Concentus returns samples per channel, so the count is doubled for two bytes each:
            // 960 samples (20 ms) become 1920 bytes. The false flag asks for no forward error
            // correction.
            return decoder.decode(opus, 0, opus.length, pcmOut, 0, frameSize, false) * 2 * CHANNELS;
        } catch (OpusException e) {
            return -1;
        }
    }

    /** Decodes one packet into samples; returns the number of samples written. */
    public int decode(byte[] opus, short[] pcmOut, int frameSize) {
        try {
            return decoder.decode(opus, 0, opus.length, pcmOut, 0, frameSize, false) * CHANNELS;
        } catch (OpusException e) {
            return -1;
        }
    }
}
