/*
 * Plays a downloaded stream by feeding its bytes to a native ffmpeg instance, which calls back
 * here with the video and audio formats and then with each packet. The constructor creates that
 * instance; open prepares it and starts the downloader with this object as listener; sendData
 * passes bytes in and pauses the download when too much is buffered. mediaCodecInit configures a
 * MediaCodec decoder on its own looper thread, start starts it along with native playback, and the
 * decode callbacks wrap packets with wall-clock timestamps for the AMPSourceListener. close tears
 * everything down and zeroes the handle so that a later open builds a new instance.
 */
package com.obtetra.libampplayer.AMPSource;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Size;

import com.obtetra.libampplayer.AMPContainer.AMPAudioPacket;
import com.obtetra.libampplayer.AMPContainer.AMPVideoPacket;
import com.obtetra.libampplayer.AMPEntity.AMPError;
import com.obtetra.libampplayer.AMPEntity.AMPSourceStatus;
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream;
import com.obtetra.libampplayer.AMPNative.AMPFFmpeg;
import com.obtetra.libampplayer.AMPUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;


import org.joda.time.DateTime;

/**
 *
 * Source that plays a downloaded stream.
 *   setListener
 *   pause / resume / start / close - ffmpeg part play function that pass to native.
 *   mediacodecDecode / audiocodecDecode - bridge native ffmpeg callback to here.
 */
public class AMPSourceStream implements AMPSource, AMPFFmpeg.AMPFFmpegListener, AMPSourceStreamDownloaderListener {

    /**
     * Package-private. setStatus notifies the listener, but close, onDecodeFinished and
     * onDownloadFinished assign this field directly without any status notification.
     */
    AMPSourceStatus status = AMPSourceStatus.NONE;
    private AMPError error = null;

    private boolean isStarting = false;
    private boolean isStopping = false;

    private boolean isOpening = false;


    private boolean isPaused = false;

    /**
     * Stored only for the getter and setter; nothing here uses it for timing.
     */
    private Long initialTimestamp;

    private String path = null;
    private MediaFormat mediaFormat = null;
    private MediaCodec mediaCodec = null;
    private MediaCodec.Callback mDecoderCallback;

    private CallbackHandler mCallbackHandler;

    /**
     * Creates the decoder on the looper thread it is bound to. MediaCodec.setCallback is called
     * there, so it delivers the decoder callbacks on that thread rather than on the caller's.
     */
    static class CallbackHandler extends Handler {
        private MediaCodec codec;
        private String mime;
        private MediaCodec.Callback callback;
        private boolean isSetDone;
        CallbackHandler(Looper looper){
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            try {
                this.codec = MediaCodec.createDecoderByType(mime);
                this.codec.setCallback(callback);
            } catch (IOException e) {
                // On failure, codec stays null but isSetDone is still set below, so create returns
                // null and the caller's configure throws into its catch.
                e.printStackTrace();
            }
            synchronized (CallbackHandler.this) {
                isSetDone = true;
                CallbackHandler.this.notifyAll();
            }
        }

        public MediaCodec create(String mime, MediaCodec.Callback callback) {
            this.mime = mime;
            this.callback = callback;
            // Cleared before posting so the wait below cannot return on a flag left over from an
            // earlier call.
            isSetDone = false;

            sendEmptyMessage(0);

            synchronized (this) {
                while (!isSetDone) {
                    // Blocks the caller until handleMessage has run; interruptions are swallowed
                    // and the wait continues.
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            return this.codec;
        }
    }

    public int width;
    public int height;

    /**
     * Seconds per pts tick, as reported by mediaCodecInit; 0 until then, which makes every video
     * elapsed time 0.
     */
    private double timebase = 0.0f;

    /**
     * Null until mediaCodecInit sets it; while null, packet timestamps are only the elapsed
     * milliseconds.
     */
    private DateTime date;

    private double audioTimebase = 0.0f;

    private DateTime audioDate;

    private String id;

    private AMPFFmpeg ffmpeg;
    /**
     * Native handle; 0 means there is no native instance, which open recreates and start treats as
     * closed.
     */
    private long ffmpegRef = 0;

    private AMPSourceListener listener;

    private AMPStream stream;

    /**
     * Threshold for the value returned by native sendData; above it the download is paused.
     */
    private static final long MAX_DATA_BUFFER_SIZE = 100000;

    public AMPSourceStream(AMPStream stream, Long initialTimestamp) {
        this.stream = stream;
        this.path = stream.getStreamUrl();
        this.initialTimestamp = initialTimestamp;

        this.ffmpeg = new AMPFFmpeg();
        this.ffmpeg.setListener(this);
        this.ffmpegRef = ffmpeg.initStream();
    }

    @Override
    public void pause() {
        if (!isPaused) {
            ffmpeg.pause(ffmpegRef);
            isPaused = true;
        }
    }

    @Override
    public void resume() {
        if (isPaused) {
            ffmpeg.resume(ffmpegRef);
            isPaused = false;
        }
    }

    @Override
    public AMPSourceStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(AMPSourceStatus status) {
        this.status = status;

        if (this.listener != null) {
            this.listener.onSourceStatusChanged(status, error);
        }
    }

    @Override
    public AMPError getError() {
        return error;
    }

    @Override
    public void setError(AMPError error) {
        this.error = error;
        setStatus(AMPSourceStatus.ERROR);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public AMPSource.AMPSourceListener getListener() {
        return listener;
    }

    @Override
    public void setListener(AMPSource.AMPSourceListener ampSourceListener) {
        this.listener = ampSourceListener;
    }

    @Override
    public boolean open() {
        if (!isOpening) {
            isOpening = true;
            // close sets the handle to 0, so reopening after a close builds a fresh native
            // instance and listener registration.
            if (ffmpegRef == 0) {
                this.ffmpeg = new AMPFFmpeg();
                this.ffmpeg.setListener(this);
                this.ffmpegRef = ffmpeg.initStream();
            }

            ffmpeg.prepare(ffmpegRef);
            // The downloader is given this object as listener before it starts, so its first bytes
            // and errors arrive here.
            this.stream.getDownloader().setListener(this);
            this.stream.getDownloader().startDownload();

            isOpening = false;
        }
        return true;
    }

    @Override
    public boolean start() {
        if (!isStarting) {
            // Null until the video format has been reported; the codec is only configured there
            // and is started here.
            if (this.mediaCodec != null) {
                this.mediaCodec.start();
            }
            // After close the handle is 0, so the codec is released and the listener is told
            // CLOSED instead of native playback starting.
            if (this.ffmpegRef == 0) {
                isStarting = false;
                this.clearCodec();
                setStatus(AMPSourceStatus.CLOSED);
            } else {
                isStarting = true;
                ffmpeg.start(ffmpegRef);
                isStarting = false;
            }
        }

        return true;
    }

    @Override
    public void setupDecoderCallback(MediaCodec.Callback callback) {
        this.mDecoderCallback = callback;
    }

    @Override
    public void close() {
        // The download stops first so that no more bytes reach the native instance while it is
        // being stopped and released.
        this.stream.getDownloader().stopDownload();

        clearCodec();
        if (!isStopping) {
            isStopping = true;

            this.mDecoderCallback = null;
            this.ffmpeg.stop(ffmpegRef);
            this.ffmpeg.release(ffmpegRef);
            // Marks the instance as released; open checks this value and start refuses to run on
            // it.
            ffmpegRef = 0;


            isStopping = false;
            this.status = AMPSourceStatus.CLOSED;
        }
    }

    @Override
    public void onFFmpegError(int error, int reserveForNative) {

        // ffmpeg AVERROR_HTTP_OTHER_4XX: ask the server for the actual response code
        if (error == AMPError.FFMPEG_HTTP4XX) {
            HttpURLConnection http = null;
            try {
                URL url = new URL(this.path);
                http = (HttpURLConnection) url.openConnection();
                http.connect();
                // Replaces the ffmpeg code with the server's status, for example 404; if the
                // request fails, the ffmpeg code is kept.
                error = http.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (http != null) {
                    http.disconnect();
                }
            }

        }
        clearCodec();
        this.stream.getDownloader().stopDownload();

        // The error is mapped and reported last, after the decoder and download have stopped. The
        // opening and starting flags are then reset so that open and start can run again.
        setError(AMPError.createByFFmpegError(error, reserveForNative));
        isOpening = false;
        isStarting = false;
    }
    @Override
    public void onDecodeFinished() {
        this.status = AMPSourceStatus.EOD;

        if (listener != null) {
            this.listener.onSourceEndOfDownload();
        }
    }

    @Override
    public void clearBuffer() {
        mediaCodec.flush();
    }

    @Override
    public void mediaCodecInit(String date, String rotation, int width, int height, double timebase, byte[] CSD0, String mime) {
        if (this.status == AMPSourceStatus.CLOSED && this.isStopping) {
            return;
        }

        try {
            this.width = width;
            this.height = height;
            this.timebase = timebase;
            this.date = AMPUtil.getDateTimeFromMediaTime(date);

            stream.setRotation(AMPUtil.getRotationFromString(rotation));
            stream.setResolution(new Size(width, height));

            mediaFormat = MediaFormat.createVideoFormat(mime, width, height);
            mediaFormat.setInteger(MediaFormat.KEY_WIDTH, width);
            mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            // Sized at one byte per pixel; for example, 1920 x 1080 gives 2,073,600 bytes per
            // input buffer.
            mediaFormat.setLong(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

            stream.setCodec(AMPUtil.fromMediaCodecToDisplayName(mime));

            // Receives the same mediaFormat, so anything it sets from mime and CSD0 is part of the
            // configure call below.
            MediaFormatParameterGenerator.Companion.generate(mime, mediaFormat, CSD0);

            // A new looper thread is made for each video format; clearCodec quits it when the
            // decoder is torn down.
            HandlerThread handlerThread = new HandlerThread("decoder-thread");
            handlerThread.start();
            mCallbackHandler = new CallbackHandler(handlerThread.getLooper());
            // Blocks until the decoder exists. mDecoderCallback must already be set by
            // setupDecoderCallback, because close and clearCodec reset it to null.
            mediaCodec = mCallbackHandler.create(mediaFormat.getString(MediaFormat.KEY_MIME), this.mDecoderCallback);

            // No output surface, no crypto and flags 0, which configures a decoder; it is started
            // later in start.
            mediaCodec.configure(mediaFormat, null, null, 0);

            setStatus(AMPSourceStatus.OPENED);
        } catch (Exception e) {
            // The unsupported-size error is reported only when both the codec and the mime exist.
            // Any other failure is reported as a codec that cannot be opened.
            int errorCode = AMPError.FFMPEG_CANNOT_OPEN_CODEC;
            if (mediaCodec != null && mediaFormat != null && mediaFormat.getString(MediaFormat.KEY_MIME) != null) {
                if (!AMPUtil.isVideoSizeSupported(mediaCodec, mediaFormat.getString(MediaFormat.KEY_MIME), width, height)) {
                    errorCode = AMPError.MEDIACODEC_UNSUPPORTED_VIDEO_SIZE;
                }
            }
            setError(AMPError.createByMediaCodecError(errorCode));
            // setError first reports ERROR to the listener, then close sets CLOSED without
            // notifying, so the last status the listener saw is ERROR.
            close();
            e.printStackTrace();
        }
    }

    @Override
    public void audiocodecInit(String date, double timebase) {
        // Audio gets no decoder here; only its timebase and start date are kept for
        // audiocodecDecode.
        this.audioTimebase = timebase;
        this.audioDate = AMPUtil.getDateTimeFromMediaTime(date);
        // Reported even if video has already reported OPENED, so the listener can see OPENED
        // twice.
        setStatus(AMPSourceStatus.OPENED);
    }

    @Override
    public void mediacodecDecode(byte[] data, long pts, long dts, long duration, int keyframe) {
        // if there is no listener, drop it
        if (this.listener == null) {
            return;
        }

        // pts times seconds per tick, converted to milliseconds: pts 180000 with timebase 1/90000
        // gives 2000 ms.
        long elapsed = (long)(pts * this.timebase * 1000d);
        long timestamp = this.date == null ? elapsed : (this.date.getMillis() + elapsed);
        // Only bit 0 of the native flags marks a keyframe; other bits are ignored.
        boolean isKeyframe = (keyframe & 1) == 1;

        AMPVideoPacket ampVideoPacket = new AMPVideoPacket();

        // A weak reference, so a queued packet does not keep a released decoder reachable.
        ampVideoPacket.setDecoder(new WeakReference<MediaCodec>(mediaCodec));
        ampVideoPacket.setData(data);
        ampVideoPacket.setTimestamp(timestamp);
        ampVideoPacket.setPts(pts);
        ampVideoPacket.setDts(dts);
        ampVideoPacket.setElapsed(elapsed);
        ampVideoPacket.setDuration(duration);
        ampVideoPacket.setTimeBase(timebase);
        ampVideoPacket.setKeyframe(isKeyframe);

        this.listener.onPacketReceived(ampVideoPacket);
    }

    @Override
    public void audiocodecDecode(byte[] data, long pts, long dts, long duration, int keyframe) {
        // if there is no listener, drop it
        if (this.listener == null) {
            return;
        }

        // Same conversion as for video, but using the audio timebase and start date.
        long elapsed = (long)(pts * this.audioTimebase * 1000d);
        long timestamp = this.audioDate == null ? elapsed : (this.audioDate.getMillis() + elapsed);
        boolean isKeyframe = (keyframe & 1) == 1;

        AMPAudioPacket ampAudioPacket = new AMPAudioPacket();

        ampAudioPacket.setDecoder(new WeakReference<>(this.mediaCodec));
        ampAudioPacket.setData(data);
        ampAudioPacket.setTimestamp(timestamp);
        ampAudioPacket.setPts(pts);
        ampAudioPacket.setDts(dts);
        ampAudioPacket.setElapsed(elapsed);
        ampAudioPacket.setDuration(duration);
        ampAudioPacket.setTimeBase(audioTimebase);
        ampAudioPacket.setKeyframe(isKeyframe);

        this.listener.onPacketReceived(ampAudioPacket);
    }

    @Override
    public void streamPauseDownload() {
        this.stream.getDownloader().pauseDownload();
    }

    @Override
    public void streamResumeDownload() {
        this.stream.getDownloader().resumeDownload();
    }

    @Override
    public Long getInitialTimestamp() {
        return this.initialTimestamp;
    }

    @Override
    public void setInitialTimestamp(Long initialTimestamp) {
        this.initialTimestamp = initialTimestamp;
    }

    @Override
    public AMPStream getStream() {
        return this.stream;
    }

    @Override
    public void sendData(ByteBuffer data, int state) {
        // Expects the buffer in write mode. The flip exposes everything written since the last
        // clear, and all of it is copied. `state` is passed to native separately.
        data.flip();
        byte[] byteData = new byte[data.remaining()];
        data.get(byteData);
        long result = this.ffmpeg.sendData(ffmpegRef, byteData, state);

        // For example, a returned 150000 pauses the download; resuming is left to the native
        // streamResumeDownload callback.
        if (result > MAX_DATA_BUFFER_SIZE) {
            this.streamPauseDownload();
        }
    }

    private void clearCodec() {
        if (this.mediaCodec != null) {
            try {
                // The looper thread is quit first and its pending messages are dropped, so no
                // decoder creation runs after teardown.
                if (this.mCallbackHandler != null) {
                    this.mCallbackHandler.removeCallbacksAndMessages(null);
                    this.mCallbackHandler.getLooper().quitSafely();
                }
                this.mDecoderCallback = null;
                this.mCallbackHandler = null;
                this.mediaCodec.flush();
                this.mediaCodec.stop();
                this.mediaCodec.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.mediaCodec = null;
            this.mediaFormat = null;
        }
    }

    @Override
    public void onDownloadError(AMPError error) {
        // The download is stopped before the ERROR status reaches the listener.
        this.stream.getDownloader().stopDownload();
        this.setError(error);
    }

    @Override
    public void onDownloadFinished() {
        // EOF marks the end of the download, distinct from EOD, which onDecodeFinished sets. Both
        // are set without a status notification, and both call onSourceEndOfDownload.
        this.status = AMPSourceStatus.EOF;

        if (listener != null) {
            this.listener.onSourceEndOfDownload();
        }
    }
}
