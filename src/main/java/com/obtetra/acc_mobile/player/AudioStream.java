package com.obtetra.acc_mobile.player;

import android.net.Uri;

/**
 * Class used to hold data needed to process an audio stream for playback.
 */
public class AudioStream {
    /**
     * Public mutable fields. The constructor stores its arguments as given, without checks.
     */
    public String mId;
    public Uri mUri;
    public String mCodec;
    public int mBitrate;

    public AudioStream(String id, Uri uri, String codec, int bitrate) {
        mId = id;
        mUri = uri;
        mCodec = codec;
        mBitrate = bitrate;
    }
}
