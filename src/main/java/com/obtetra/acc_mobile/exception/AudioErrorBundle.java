/*
 * Pairs an audio failure code from the negative constants below with its exception, and takes its
 * message from that exception.
 */
package com.obtetra.acc_mobile.exception;

public class AudioErrorBundle implements ErrorBundle {

    public static final int ACC_MOBILE_AUDIO_FOCUS_REQUEST_ERROR = -1;
    public static final int ACC_MOBILE_AUDIO_RECORDER_INIT_ERROR = -2;
    public static final int ACC_MOBILE_AUDIO_RECORDING_ERROR = -3;
    public static final int ROUTE_INPUT     = -4;
    public static final int GATEWAY_RESPONSE = -5;
    public static final int UNKNOWN_ERROR = -6;
    public static final int AUDIO_NOT_FOUND = -7;
    public static final int AUDIO_STREAM_ERROR = -8;

    private int mErrorCode;
    private Exception mException;
    private String mErrorMessage;

    public AudioErrorBundle(int code, Exception e) {
        this.mErrorCode = code;
        this.mException = e;
    }

    public int getErrorCode() { return mErrorCode; }

    @Override
    public Exception getException() {
        return mException;
    }

    @Override
    public String getErrorMessage() {
        // With no exception this returns a fixed default text. With one, it returns the
        // exception's localized message, which can itself be null.
        return (mException == null) ? "Default Error Message" : mException.getLocalizedMessage();
    }
}
