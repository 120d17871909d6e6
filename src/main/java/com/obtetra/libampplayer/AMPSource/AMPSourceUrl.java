/*
 * Plays a stream URL through a native FFmpeg wrapper and turns its callbacks into packets for an
 * AMPSourceListener. The constructor gets a native handle, open() prepares it and start() starts
 * it. The native side then calls mediaCodecInit or audiocodecInit once a format is known, and
 * mediacodecDecode or audiocodecDecode for each packet. The video MediaCodec is created on its own
 * HandlerThread with the callback passed to setupDecoderCallback, so that call must come before
 * mediaCodecInit. Errors, stop and failed start all tear the codec down through clearCodec.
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


import org.joda.time.DateTime;

/**
 * Acts both as the player-facing source and as the listener the FFmpeg wrapper calls back into, so
 * the wrapper drives most state changes.
 */
public class AMPSourceUrl implements AMPSource, AMPFFmpeg.AMPFFmpegListener {

    private final static String VIDEO_MIME_TYPE = "video/avc";

    /**
     * close() and onDecodeFinished assign this field directly, so those changes never reach
     * onSourceStatusChanged; every other change goes through setStatus.
     */
    AMPSourceStatus status = AMPSourceStatus.NONE;

    private AMPError error;
    private String id;
    private AMPSourceListener listener;

    public int width;
    public int height;
    private MediaFormat mediaFormat;
    private MediaCodec mediaCodec;
    private MediaCodec.Callback mDecoderCallback;
    private CallbackHandler mCallbackHandler;

    private AMPFFmpeg ffmpeg;
    private AMPStream stream;

    /**
     * Seconds per pts unit for video; mediacodecDecode multiplies pts by it and by 1000 to get
     * milliseconds.
     */
    private double timebase = 0;
    private Long initialTimestamp;
    /**
     * Media start time; when set, packet timestamps are this instant plus elapsed time, otherwise
     * just the elapsed time.
     */
    private DateTime date;
    private double audioTimebase = 0;
    private DateTime audioDate;

    /**
     * Each flag is set and cleared within one call, so it only blocks a second call that arrives
     * while the native call is still running.
     */
    private boolean isStarting = false;
    private boolean isStopping = false;
    private boolean isOpening = false;
    private boolean isPaused = false;

    /**
     * Native handle from initUrl; close() resets it to 0, and open() and start() treat 0 as having
     * no handle.
     */
    private long ffmpegRef = 0;

    /**
     * The native handle is created here already, so open() only re-creates it after a close().
     */
    public AMPSourceUrl(AMPStream stream, Long timestamp) {

        this.stream = stream;

        this.initialTimestamp = timestamp;

        this.ffmpeg = new AMPFFmpeg();
        this.ffmpeg.setListener(this);
        this.ffmpegRef = this.ffmpeg.initUrl(stream.getStreamUrl());
    }

    @Override
    public AMPStream getStream() {
        return this.stream;
    }

    @Override
    public void pause() {
        // The flag makes repeated pause calls reach the native side only once; resume mirrors it.
        if(!this.isPaused) {
            this.ffmpeg.pause(this.ffmpegRef);
            this.isPaused = true;
        }
    }

    @Override
    public void streamPauseDownload() {
    }

    @Override
    public void resume() {
        if(this.isPaused) {
            this.ffmpeg.resume(this.ffmpegRef);
            this.isPaused = false;
        }
    }

    @Override
    public void streamResumeDownload() {
    }

    @Override
    public AMPSourceStatus getStatus() {
        return this.status;
    }

    /**
     * The current error is sent with every status, so a stale error still goes along after a later
     * non-error status.
     */
    @Override
    public void setStatus(AMPSourceStatus status) {
        this.status = status;

        if(this.listener != null) {
            this.listener.onSourceStatusChanged(status, this.error);
        }
    }

    @Override
    public AMPError getError() {
        return error;
    }

    @Override
    public void setError(AMPError error) {
        // The error is stored first so the listener sees it in the ERROR notification.
        this.error = error;
        setStatus(AMPSourceStatus.ERROR);
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public AMPSourceListener getListener() {
        return this.listener;
    }

    @Override
    public void setListener(AMPSourceListener listener) {
        this.listener = listener;
    }

    /**
     * Always returns true; preparation failures arrive later through onFFmpegError, which also
     * clears isOpening.
     */
    @Override
    public boolean open() {

        if(!isOpening) {
            isOpening = true;

            if(this.ffmpegRef == 0) {
                this.ffmpegRef = this.ffmpeg.initUrl(stream.getStreamUrl());
            }
            this.ffmpeg.prepare(this.ffmpegRef);
            isOpening = false;
        }

        return true;
    }

    @Override
    public boolean start() {
        // Starts the codec only if mediaCodecInit has already configured it; with no native handle
        // the codec is torn down and CLOSED is reported instead.
        if(!this.isStarting) {

            if(mediaCodec != null){
                mediaCodec.start();
            }
            if(this.ffmpegRef != 0) {
                this.isStarting = true;
                this.ffmpeg.start(this.ffmpegRef);
                this.isStarting = false;
            }
            else {
                this.isStarting = false;
                clearCodec();
                this.setStatus(AMPSourceStatus.CLOSED);
            }
        }
        return true;
    }

    @Override
    public void setupDecoderCallback(MediaCodec.Callback callback){
        mDecoderCallback = callback;
    }

    @Override
    public void close() {
        // The codec is cleared even when a stop is already in progress, before the guard is
        // checked.
        clearCodec();
        if(!this.isStopping) {
            this.isStopping = true;
            this.ffmpeg.stop(this.ffmpegRef);
            this.ffmpeg.release(this.ffmpegRef);
            this.ffmpegRef = 0;
            this.isStopping = false;
            // Assigned directly, so listeners get no CLOSED notification from close().
            this.status = AMPSourceStatus.CLOSED;
        }
    }

    @Override
    public void onFFmpegError(int code, int customCode) {
        // For this FFmpeg error, report the HTTP response code of the stream URL instead
        if(code == AMPError.FFMPEG_HTTP4XX) {

            HttpURLConnection http = null;

            try {
                URL url = new URL(this.stream.getStreamUrl());
                http = (HttpURLConnection) url.openConnection();
                http.connect();
                // If the request fails, code keeps the FFmpeg value and the error is built from
                // that.
                code = http.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if(http != null) {
                    http.disconnect();
                }
            }
        }

        // The codec goes first so no decoder callbacks run after the error is reported.
        clearCodec();
        this.setError(AMPError.createByFFmpegError(code, customCode));

        // Both flags are reset so a later open() or close() is not blocked by a call that failed
        // mid-way.
        this.isOpening = false;
        this.isStopping = false;
    }

    @Override
    public void onDecodeFinished() {
        // The end of the stream is signalled through onSourceEndOfFile, not through
        // onSourceStatusChanged.
        status = AMPSourceStatus.EOF;

        if(this.listener != null){
            listener.onSourceEndOfFile();
        }
    }

    @Override
    public void clearBuffer() {
        // Needs the codec from mediaCodecInit; it drops all queued input and output buffers.
        mediaCodec.flush();
    }

    /**
     * Stops the decoder thread's looper before releasing the codec, so queued callbacks are
     * discarded. Any exception from flush, stop or release is caught, so the fields are still
     * nulled and a second call does nothing. The decoder callback is cleared too, so
     * setupDecoderCallback must run again before the next mediaCodecInit.
     */
    private void clearCodec(){
        if(mCallbackHandler != null) {
            mCallbackHandler.removeCallbacksAndMessages(null);
            mCallbackHandler.getLooper().quitSafely();
            mCallbackHandler = null;
        }
        if (mediaCodec != null) {
            mDecoderCallback = null;
            try {
                mediaCodec.flush();
                mediaCodec.stop();
                mediaCodec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaCodec = null;
            mediaFormat = null;
        }
    }

    @Override
    public void mediaCodecInit(String date, String rotation, int width, int height, double timebase, byte[] extraData, String mime) {

        // Ignores a late format callback that arrives while close() is still stopping the native
        // side.
        if(this.status == AMPSourceStatus.CLOSED && this.isStopping) {
            return;
        }

        try {
            this.width = width;
            this.height = height;
            this.timebase = timebase;
            this.date = AMPUtil.getDateTimeFromMediaTime(date);
            this.stream.setRotation(AMPUtil.getRotationFromString(rotation));
            this.stream.setResolution(new Size(width, height));

            mediaFormat = MediaFormat.createVideoFormat(mime, width, height);

            mediaFormat.setInteger(MediaFormat.KEY_WIDTH, width);
            mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, height);

            this.stream.setCodec(AMPUtil.fromMediaCodecToDisplayName(mime));

            // Color YUV 420 Flexible
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

            //1920 * 1080 = buffer size
            mediaFormat.setLong(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);

            // Passes the MIME type, the format and the FFmpeg extra data to the generator before
            // the codec is configured with the format.
            MediaFormatParameterGenerator.Companion.generate(mime, mediaFormat, extraData);

            // Create the decoder on its own thread so its callbacks run there
            final HandlerThread handlerThread = new HandlerThread("decoder-thread");
            handlerThread.start();
            mCallbackHandler = new CallbackHandler(handlerThread.getLooper());

            // Blocks until the decoder thread has created the codec; a null result makes configure
            // throw, and that failure is reported as FFMPEG_CANNOT_OPEN_CODEC.
            mediaCodec = mCallbackHandler.create(mediaFormat.getString(MediaFormat.KEY_MIME), mDecoderCallback);
            // No surface is given, so decoded frames stay in codec buffers for the callback; flags
            // 0 configures a decoder.
            mediaCodec.configure(mediaFormat, null, null, 0);
            // OPENED is reported after configure, but the codec runs only once start() calls
            // mediaCodec.start().
            this.setStatus(AMPSourceStatus.OPENED);
        }
        catch (Exception e){
            // The size-unsupported error is reported only when the codec and its MIME type exist;
            // any other failure as a codec that cannot be opened. close() then sets the field to
            // CLOSED while the listener's last report is ERROR.
            int errorCode = AMPError.FFMPEG_CANNOT_OPEN_CODEC;
            if(mediaCodec != null && mediaFormat != null && mediaFormat.getString(MediaFormat.KEY_MIME) != null) {
                if (!AMPUtil.isVideoSizeSupported(mediaCodec, mediaFormat.getString(MediaFormat.KEY_MIME), width, height)) {
                    errorCode = AMPError.MEDIACODEC_UNSUPPORTED_VIDEO_SIZE;
                }
            }
            this.setError(AMPError.createByMediaCodecError(errorCode));
            this.close();
            e.printStackTrace();
        }
    }

    @Override
    public void audiocodecInit(String time, double timebase) {
        this.audioTimebase = timebase;
        this.audioDate = AMPUtil.getDateTimeFromMediaTime(time);
        // Audio setup also reports OPENED, so listeners can get OPENED once for each track.
        this.setStatus(AMPSourceStatus.OPENED);
    }

    @Override
    public void mediacodecDecode(byte[] buf, long pts, long dts, long duration, int flags) {

        if (this.listener == null) {
            return;
        }

        // With pts 180000 and timebase 1/90000 this gives 2.0 s, that is 2000 ms; the cast
        // truncates any fraction of a millisecond.
        long elapsed = (long) (pts * this.timebase * 1000);
        long timestamp = date == null ? elapsed : date.getMillis() + elapsed;
        // Bit 0 of the native flags marks a keyframe.
        boolean isKeyFrame = (flags & 1) == 1;

        AMPVideoPacket packet = new AMPVideoPacket();
        // Held weakly so a queued packet does not keep a released codec reachable.
        packet.setDecoder(new WeakReference<>(this.mediaCodec));
        packet.setData(buf);
        packet.setTimestamp(timestamp);
        packet.setPts(pts);
        packet.setDts(dts);
        packet.setElapsed(elapsed);
        packet.setDuration(duration);
        packet.setTimeBase(this.timebase);
        packet.setKeyframe(isKeyFrame);

        this.listener.onPacketReceived(packet);
    }

    @Override
    public void audiocodecDecode(byte[] buf, long pts, long dts, long duration, int flags) {

        if (this.listener == null) {
            return;
        }

        // Same math as video but with the audio timebase and start time, e.g. pts 48000 at 1/48000
        // gives 1000 ms.
        long elapsed = (long) (pts * this.audioTimebase * 1000);
        long timestamp = audioDate == null ? elapsed : audioDate.getMillis() + elapsed;
        boolean isKeyFrame = (flags & 1) == 1;

        AMPAudioPacket packet = new AMPAudioPacket();
        packet.setDecoder(new WeakReference<>(this.mediaCodec));
        packet.setData(buf);
        packet.setTimestamp(timestamp);
        packet.setPts(pts);
        packet.setDts(dts);
        packet.setElapsed(elapsed);
        packet.setDuration(duration);
        packet.setTimeBase(this.audioTimebase);
        packet.setKeyframe(isKeyFrame);

        this.listener.onPacketReceived(packet);
    }

    @Override
    public Long getInitialTimestamp() {
        return initialTimestamp;
    }

    @Override
    public void setInitialTimestamp(Long initialTimestamp) {
        this.initialTimestamp = initialTimestamp;
    }

    /**
     * Runs codec creation on its looper thread and hands the result back to the calling thread
     * with wait and notifyAll on the handler itself.
     */
    static class CallbackHandler extends Handler {
        private boolean isSetDone;
        private MediaCodec codec;
        private MediaCodec.Callback callback;
        private String mime;

        CallbackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            try {
                // On IOException the codec field keeps its old value, yet isSetDone is still set
                // below so the waiting caller always wakes.
                codec = MediaCodec.createDecoderByType(mime);
                codec.setCallback(callback);
            } catch (IOException e) {
                e.printStackTrace();
            }
            synchronized (this) {
                isSetDone = true;
                notifyAll();
            }
        }

        /**
         * Must not be called on this handler's own looper thread: the message would never run
         * while that thread waits.
         */
        public MediaCodec create(String _mime, MediaCodec.Callback _callback) {
            mime = _mime;
            callback = _callback;
            isSetDone = false;
            sendEmptyMessage(0);
            synchronized (this) {
                // The loop guards against spurious wakeups; an interrupt is swallowed and the wait
                // goes on.
                while (!isSetDone) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            return codec;
        }
    }
}
