/*
 * Stand-in for the gateway's video and audio representation streams. A camera's real H.264 is not
 * made here: the stream carries the camera's state in the "AMPS" packet framing that the media
 * host's AMPFFmpeg shadow reads (stubs/host ShadowAMPFFmpeg: header "AMPS", int width, height,
 * timebase denominator, UTF mime, rotation, date, int-prefixed avcC; then packets of byte type,
 * byte flags, long pts, dts, duration, int-prefixed data; big-endian). Video access units are
 * length-prefixed NAL units whose payload names the camera and frame; audio is PCM s16le 48 kHz mono.
 * Analytics metadata is JSON lines, one per frame time.
 */
package com.obtetra.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Each of the three writers loops over frame numbers n and, after writing and flushing one packet
 * or line, calls pace with the due time of frame n+1 measured from the loop's own start clock, so
 * a late write only shortens the next sleep and the stream does not drift. Video and metadata tick
 * at FPS, every 100 ms, and audio ticks every 20 ms with 960 samples at 48 kHz. Video and audio
 * stop once the next frame's time passes end, or loop until a write throws when end is 0. Metadata
 * has no end and leaves only by an exception, including an interrupt that pace turns into an
 * IOException.
 */
final class Streams {
    static final int TIMEBASE = 90_000;
    static final int FPS = 10;
    static final int GOP = 10;

    private Streams() {
    }

    /** A well-formed avcC record (one SPS, one PPS) for a baseline-profile stream. */
    static byte[] avcC() {
        byte[] sps = {0x67, 0x42, (byte) 0xC0, 0x1F, (byte) 0xDA, 0x01, 0x40, 0x16, (byte) 0xE8};
        byte[] pps = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
        byte[] r = new byte[6 + 2 + sps.length + 1 + 2 + pps.length];
        int i = 0;
        r[i++] = 1;
        r[i++] = sps[1];
        r[i++] = sps[2];
        r[i++] = sps[3];
        r[i++] = (byte) 0xFF;               // 4-byte NAL lengths
        r[i++] = (byte) 0xE1;               // one SPS
        r[i++] = 0;
        r[i++] = (byte) sps.length;
        System.arraycopy(sps, 0, r, i, sps.length);
        i += sps.length;
        r[i++] = 1;                         // one PPS
        r[i++] = 0;
        r[i++] = (byte) pps.length;
        System.arraycopy(pps, 0, r, i, pps.length);
        return r;
    }

    /**
     * Writes video packets from {@code start} (wall-clock ms) until {@code end} (or forever when
     * end is 0), paced in real time; returns when the client goes away or the end is reached.
     */
    static void video(OutputStream raw, GatewayState.Camera c, int width, int height, long start, long end) throws IOException {
        DataOutputStream out = new DataOutputStream(raw);
        out.writeBytes("AMPS");
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(TIMEBASE);
        out.writeUTF("video/avc");
        out.writeUTF("0");
        out.writeUTF(GatewayState.compact(start));
        byte[] avcC = avcC();
        out.writeInt(avcC.length);
        out.write(avcC);
        out.flush();
        long step = TIMEBASE / FPS;
        long began = System.currentTimeMillis();
        for (long n = 0; end == 0 || start + n * 1000 / FPS <= end; n++) {
            boolean key = n % GOP == 0;
            byte[] text = (c.id + " " + c.name + " frame " + n + " " + GatewayState.compact(start + n * 1000 / FPS))
                    .getBytes(StandardCharsets.UTF_8);
            out.writeByte(1);
            out.writeByte(key ? 1 : 0);
            out.writeLong(n * step);
            out.writeLong(n * step);
            out.writeLong(step);
            out.writeInt(4 + 1 + text.length);
            out.writeInt(1 + text.length);
            out.writeByte(key ? 0x65 : 0x41); // IDR slice / non-IDR slice
            out.write(text);
            out.flush();
            pace(began, (n + 1) * 1000 / FPS);
        }
    }

    /** 20 ms packets of a tone whose pitch depends on the camera, paced in real time. */
    static void audio(OutputStream raw, GatewayState.Camera c, long start, long end) throws IOException {
        DataOutputStream out = new DataOutputStream(raw);
        out.writeBytes("AMPS");
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(48_000);
        out.writeUTF("audio/raw");
        out.writeUTF("0");
        out.writeUTF(GatewayState.compact(start));
        out.writeInt(0);
        out.flush();
        double hz = 300 + Math.abs(c.id.hashCode() % 500);
        long began = System.currentTimeMillis();
        byte[] pcm = new byte[960 * 2];
        for (long n = 0; end == 0 || start + n * 20 <= end; n++) {
            for (int i = 0; i < 960; i++) {
                short v = (short) (8000 * Math.sin(2 * Math.PI * hz * (n * 960 + i) / 48_000.0));
                pcm[2 * i] = (byte) v;
                pcm[2 * i + 1] = (byte) (v >> 8);
            }
            out.writeByte(2);
            out.writeByte(1);
            out.writeLong(n * 960);
            out.writeLong(n * 960);
            out.writeLong(960);
            out.writeInt(pcm.length);
            out.write(pcm);
            out.flush();
            pace(began, (n + 1) * 20);
        }
    }

    /**
     * Live analytics metadata: one JSON line per video frame time, {type, timestamp, rotate,
     * detections: [{class, bound: {left, top, right, bottom}}]} with the camera's detections
     * (x, y, w, h fractions in its data) as fractions of the picture, paced in real time.
     */
    static void meta(OutputStream raw, GatewayState.Camera c, long start) throws IOException {
        long began = System.currentTimeMillis();
        for (long n = 0; ; n++) {
            JsonArray boxes = new JsonArray();
            for (JsonElement d : c.detections) {
                JsonObject o = d.getAsJsonObject(), bound = new JsonObject(), box = new JsonObject();
                float x = o.get("x").getAsFloat(), y = o.get("y").getAsFloat();
                bound.addProperty("left", x);
                bound.addProperty("top", y);
                bound.addProperty("right", x + o.get("w").getAsFloat());
                bound.addProperty("bottom", y + o.get("h").getAsFloat());
                box.addProperty("class", o.get("class").getAsString());
                box.add("bound", bound);
                boxes.add(box);
            }
            JsonObject line = new JsonObject();
            line.addProperty("type", "detections");
            line.addProperty("timestamp", GatewayState.compact(start + n * 1000 / FPS));
            line.addProperty("rotate", 0);
            line.add("detections", boxes);
            raw.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            raw.flush();
            pace(began, (n + 1) * 1000 / FPS);
        }
    }

    private static void pace(long began, long dueMs) throws IOException {
        long wait = began + dueMs - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", e);
            }
        }
    }
}
