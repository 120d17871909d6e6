/*
 * Loads the native decoding library and exposes it in both directions. Java drives a native
 * instance through the long handle returned by initStream or initUrl. Native code calls the public
 * instance methods back, and each one forwards to the single registered listener. Until
 * setListener is given a non-null listener, every callback is dropped without effect.
 * AMPSourceStream holds the handle and treats 0 as no instance.
 */
package com.obtetra.libampplayer.AMPNative;

/**
 *
 * This is a Android Bridge class. It is helping us to use ffmpeg code.
 * ffmpeg part was converted to dynamic library. it is called "libamp-android.so".
 *
 */
public class AMPFFmpeg {

    static {
        // Runs once when the class is loaded, so the native methods are bound before any instance
        // exists; if the library cannot be found, class initialisation fails.
        System.loadLibrary("amp-android");
    }

    /**
     * Receives the callbacks coming from the native ffmpeg part.
     */
    public interface AMPFFmpegListener {
        void onFFmpegError(int error, int reserveForNative);
        void onDecodeFinished();
        void clearBuffer();
        void mediaCodecInit(String date, String rotation, int width, int height, double timebase, byte[] CSD0, String mime);
        void audiocodecInit(String date, double timebase);
        /**
         * AMPSourceStream reads only bit 0 of keyframe as the keyframe flag.
         */
        void mediacodecDecode(byte[] data, long pts, long dts, long duration, int keyframe);
        void audiocodecDecode(byte[] data, long pts, long dts, long duration, int keyframe);
        void streamPauseDownload();
        void streamResumeDownload();
    }

    /**
     * Only one listener is held; setListener replaces it, and each callback below reads it at the
     * time of the call.
     */
    private AMPFFmpegListener listener = null;

    public void setListener(AMPFFmpegListener listener) {
        this.listener = listener;
    }


    /**
     * the entrypoint for Java -> JNI code
     */
    public native long initStream();

    public native long initUrl(String url);

    public native void prepare(long ref);

    public native void start(long ref);

    public native void pause(long ref);

    public native void resume(long ref);

    public native void stop(long ref);

    public native void release(long ref);

    /**
     * AMPSourceStream compares the returned value with 100000 and pauses its download when the
     * value is larger.
     */
    public native long sendData(long ref, byte[] data, int size);

    // Native to Java
    public void onFFmpegError(int error, int reserveForNative) {
        // Callbacks may arrive before a listener is set; the null check drops them instead of
        // throwing.
        if (this.listener == null) {
            return;
        }
        this.listener.onFFmpegError(error, reserveForNative);
    }

    public void onDecodeFinished() {
        if (this.listener == null) {
            return;
        }
        this.listener.onDecodeFinished();
    }

    public void clearBuffer() {
        if (this.listener == null) {
            return;
        }
        this.listener.clearBuffer();
    }

    public void mediaCodecInit(String date, String rotation, int width, int height, double timebase, byte[] CSD0, String mime) {
        if (this.listener == null) {
            return;
        }
        this.listener.mediaCodecInit(date, rotation, width, height, timebase, CSD0, mime);
    }

    public void audiocodecInit(String date, double timebase) {
        if (this.listener == null) {
            return;
        }
        this.listener.audiocodecInit(date, timebase);
    }

    public void mediacodecDecode(byte[] data, long pts, long dts, long duration, int keyframe) {
        if (this.listener == null) {
            return;
        }
        this.listener.mediacodecDecode(data, pts, dts, duration, keyframe);
    }

    public void audiocodecDecode(byte[] data, long pts, long dts, long duration, int keyframe) {
        if (this.listener == null) {
            return;
        }
        this.listener.audiocodecDecode(data, pts, dts, duration, keyframe);
    }

    public void streamPauseDownload() {
        if (this.listener == null) {
            return;
        }
        this.listener.streamPauseDownload();
    }

    public void streamResumeDownload() {
        if (this.listener == null) {
            return;
        }
        this.listener.streamResumeDownload();
    }


}
