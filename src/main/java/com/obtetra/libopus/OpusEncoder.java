/*
 * Wraps a concentus encoder in VoIP mode at 48 kHz mono. initDefault must succeed before encoding,
 * and each encode overload turns frameSize samples into one packet. close drops the encoder, so
 * initDefault is needed again before the next encode.
 */
package com.obtetra.libopus;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Opus encoder for talk-down audio: 48 kHz mono, 16-bit PCM in, one Opus packet per frame out.
 * Runs on the pure-Java Opus port (concentus). A failed call returns -1.
 */
public class OpusEncoder {

    private static final int SAMPLING_RATE = 48000;
    private static final int CHANNELS = 1;

    /**
     * Set by initDefault; null after a failed init or after close.
     */
    private io.github.jaredmdobson.concentus.OpusEncoder encoder;

    /** 48 kHz, mono, VoIP application. */
    public boolean initDefault() {
        try {
            encoder = new io.github.jaredmdobson.concentus.OpusEncoder(SAMPLING_RATE, CHANNELS, OpusApplication.OPUS_APPLICATION_VOIP);
            return true;
        } catch (OpusException e) {
            encoder = null;
            return false;
        }
    }

    /** Encodes frameSize samples; returns the packet length in bytes. */
    public int encode(short[] pcm, int frameSize, byte[] out) {
        try {
            // out.length is passed as the largest packet concentus may write, starting at out[0].
            return encoder.encode(pcm, 0, frameSize, out, 0, out.length);
        } catch (OpusException e) {
            return -1;
        }
    }

    /** Encodes frameSize samples given as little-endian 16-bit bytes; returns the packet length. */
    public int encode(byte[] pcm, int frameSize, byte[] out) {
        try {
            // frameSize counts samples, not bytes, so for mono input pcm holds at least twice
            // frameSize bytes.
            return encoder.encode(pcm, 0, frameSize, out, 0, out.length);
        } catch (OpusException e) {
            return -1;
        }
    }

    public void close() {
        encoder = null;
    }
}
