/*
 * Streams audio into an OkHttp request body while it is being produced. OkHttp calls writeTo on
 * its own thread, which stores the sink and blocks until writeAudioEnd sets the end flag and
 * notifies. Until then, writeAudio pushes bytes into that same sink under its monitor.
 */
package com.obtetra.acc_mobile.models.request;

import com.obtetra.acc_mobile.data.Constant;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class AudioPostRequest extends RequestBody {

    /**
     * Assigned on the OkHttp writer thread and read on the thread calling writeAudio, so it is
     * volatile to make the assignment visible across threads.
     */
    private volatile BufferedSink mBufferedSink;

    /**
     * Set by writeAudioEnd; if it is already true when writeTo runs, the wait loop is skipped and
     * the body finishes at once.
     */
    private volatile boolean mAudioEnded;

    /**
     * Defaults to PCMU; setContentType only takes effect if it is called before OkHttp reads
     * contentType().
     */
    private MediaType contentType = Constant.AudioContentType.MEDIA_TYPE_PCMU.toMediaType();

    public void setContentType(MediaType contentType) {
        this.contentType = contentType;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    // Keeps the request body open until writeAudioEnd() notifies the sink.
    @Override
    public void writeTo(BufferedSink sink) {
        mBufferedSink = sink;
        synchronized (sink) {
            try {
                // Looping on the flag sends a spurious wakeup back to waiting instead of ending
                // the body early.
                while (!mAudioEnded) {
                    sink.wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    public void writeAudio(byte[] data) throws IOException {
        // Audio passed in before OkHttp has called writeTo is dropped, since no sink is known yet.
        if (mBufferedSink != null) {
            synchronized (mBufferedSink) {
                mBufferedSink.write(data, 0, data.length);
            }
        }
    }

    public void writeAudioEnd() {
        // The flag is set before notifying, so the woken wait loop sees true and exits.
        mAudioEnded = true;
        // Reading the volatile field once keeps the null check and the lock on the same object.
        BufferedSink sink = mBufferedSink;
        if (sink != null) {
            synchronized (sink) {
                sink.notify();
            }
        }
    }
}
