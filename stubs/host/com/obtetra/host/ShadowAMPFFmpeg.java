// Stand-in for the native demuxer behind libampplayer.AMPNative.AMPFFmpeg (library amp-android,
// missing): a Robolectric shadow that fetches the stream URL and feeds its packets to the Java
// callbacks. Use with @Config(shadows = ShadowAMPFFmpeg.class).
//
// Stream format ("AMPS", what the gateway stand-in serves on a representation's BaseURL), all
// integers big-endian as java.io.DataOutputStream writes them:
//   header : "AMPS" (4 bytes)
//            int width, int height        (0, 0 for an audio-only stream)
//            int timebaseDen              (timebase = 1 / timebaseDen seconds, e.g. 90000)
//            UTF mime                     "video/avc", "video/hevc", or "audio/raw" for PCM audio
//            UTF rotation                 "0", "90", "180" or "270"
//            UTF date                     media time of the first packet, yyyyMMdd'T'HHmmss.SSS'Z' (UTC)
//            int extradataLength, bytes   avcC (or hvcC) record; 0 for audio
//   packets: byte type                    1 = video access unit, 2 = audio
//            byte flags                   bit 0 = key frame
//            long pts, long dts, long duration   in timebase units
//            int size, bytes              video: the access unit (length-prefixed NAL units as in MP4)
//                                         audio: PCM s16le, 48 kHz, mono
//   end of the response = end of stream.
// prepare() reads the header and calls mediaCodecInit (video) or audiocodecInit (audio/raw) once;
// start() reads packets on its own thread, one mediacodecDecode/audiocodecDecode per packet, then
// onDecodeFinished. pause/resume hold the reader; stop/release end it. Like FFmpeg's TLS by
// default, it does not verify the server's certificate. A 4xx answer is reported
// as onFFmpegError(FFMPEG_HTTP4xx code, FFMPEG_CANNOT_OPEN_SOURCE).
package com.obtetra.host;

import com.obtetra.libampplayer.AMPEntity.AMPError;
import com.obtetra.libampplayer.AMPNative.AMPFFmpeg;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@Implements(AMPFFmpeg.class)
public class ShadowAMPFFmpeg {

    private static final AtomicLong NEXT_REF = new AtomicLong(1);
    private static final Map<Long, Demuxer> DEMUXERS = new ConcurrentHashMap<>();

    @RealObject
    private AMPFFmpeg realObject;

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected long initUrl(String url) {
        long ref = NEXT_REF.getAndIncrement();
        DEMUXERS.put(ref, new Demuxer(url));
        return ref;
    }

    @Implementation
    protected void prepare(long ref) {
        Demuxer demuxer = DEMUXERS.get(ref);
        if (demuxer != null) {
            demuxer.open(realObject);
        }
    }

    @Implementation
    protected void start(long ref) {
        Demuxer demuxer = DEMUXERS.get(ref);
        if (demuxer != null) {
            demuxer.start(realObject);
        }
    }

    @Implementation
    protected void pause(long ref) {
        Demuxer demuxer = DEMUXERS.get(ref);
        if (demuxer != null) {
            demuxer.setPaused(true);
        }
    }

    @Implementation
    protected void resume(long ref) {
        Demuxer demuxer = DEMUXERS.get(ref);
        if (demuxer != null) {
            demuxer.setPaused(false);
        }
    }

    @Implementation
    protected void stop(long ref) {
        Demuxer demuxer = DEMUXERS.get(ref);
        if (demuxer != null) {
            demuxer.close();
        }
    }

    @Implementation
    protected void release(long ref) {
        Demuxer demuxer = DEMUXERS.remove(ref);
        if (demuxer != null) {
            demuxer.close();
        }
    }

    private static final SSLSocketFactory UNVERIFIED_TLS = unverifiedTls();

    private static SSLSocketFactory unverifiedTls() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Demuxer {
        private final String url;
        private HttpURLConnection connection;
        private DataInputStream in;
        private boolean audio;
        private boolean paused;
        private volatile boolean closed;
        private Thread reader;

        Demuxer(String url) {
            this.url = url;
        }

        void open(AMPFFmpeg ffmpeg) {
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection instanceof HttpsURLConnection) {
                    // FFmpeg's TLS does not verify the peer unless told to (tls_verify=0).
                    ((HttpsURLConnection) connection).setSSLSocketFactory(UNVERIFIED_TLS);
                    ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
                }
                int code = connection.getResponseCode();
                if (code >= 400) {
                    ffmpeg.onFFmpegError(httpError(code), AMPError.FFMPEG_CANNOT_OPEN_SOURCE);
                    return;
                }
                in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
                byte[] magic = new byte[4];
                in.readFully(magic);
                if (!"AMPS".equals(new String(magic, "US-ASCII"))) {
                    throw new IOException("not an AMPS stream");
                }
                int width = in.readInt();
                int height = in.readInt();
                double timebase = 1.0 / in.readInt();
                String mime = in.readUTF();
                String rotation = in.readUTF();
                String date = in.readUTF();
                byte[] extradata = new byte[in.readInt()];
                in.readFully(extradata);
                audio = mime.startsWith("audio/");
                if (audio) {
                    ffmpeg.audiocodecInit(date, timebase);
                } else {
                    ffmpeg.mediaCodecInit(date, rotation, width, height, timebase, extradata, mime);
                }
            } catch (IOException e) {
                if (!closed) {
                    ffmpeg.onFFmpegError(AMPError.FFMPEG_CANNOT_OPEN_SOURCE, AMPError.FFMPEG_CANNOT_OPEN_SOURCE);
                }
            }
        }

        synchronized void start(AMPFFmpeg ffmpeg) {
            if (in == null || reader != null) {
                return;
            }
            reader = new Thread(() -> readPackets(ffmpeg), "AMPFFmpeg-demuxer");
            reader.start();
        }

        private void readPackets(AMPFFmpeg ffmpeg) {
            try {
                while (!closed) {
                    waitWhilePaused();
                    int type;
                    try {
                        type = in.readByte();
                    } catch (EOFException end) {
                        break;
                    }
                    int flags = in.readByte();
                    long pts = in.readLong();
                    long dts = in.readLong();
                    long duration = in.readLong();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    if (closed) {
                        return;
                    }
                    if (type == 2) {
                        ffmpeg.audiocodecDecode(data, pts, dts, duration, flags & 1);
                    } else {
                        ffmpeg.mediacodecDecode(data, pts, dts, duration, flags & 1);
                    }
                }
                if (!closed) {
                    ffmpeg.onDecodeFinished();
                }
            } catch (IOException | InterruptedException e) {
                if (!closed) {
                    ffmpeg.onDecodeFinished();
                }
            }
        }

        private synchronized void waitWhilePaused() throws InterruptedException {
            while (paused && !closed) {
                wait();
            }
        }

        synchronized void setPaused(boolean paused) {
            this.paused = paused;
            notifyAll();
        }

        void close() {
            closed = true;
            setPaused(false);
            if (connection != null) {
                connection.disconnect();
            }
        }

        private static int httpError(int code) {
            switch (code) {
                case 400: return AMPError.FFMPEG_HTTP400;
                case 401: return AMPError.FFMPEG_HTTP401;
                case 403: return AMPError.FFMPEG_HTTP403;
                case 404: return AMPError.FFMPEG_HTTP404;
                default: return AMPError.FFMPEG_HTTP4XX;
            }
        }
    }
}
