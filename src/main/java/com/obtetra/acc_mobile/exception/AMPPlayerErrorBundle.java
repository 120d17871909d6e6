/*
 * Carries a player failure as an exception, a message and a negative integer code taken from the
 * constants below. Codes -1 to -9 cover playback and -10 onward cover other failures. Equality
 * depends on the code alone.
 */
package com.obtetra.acc_mobile.exception;

public class AMPPlayerErrorBundle implements ErrorBundle {
    // -1 - 9: Various playback related errors
    public static final int error_unknown = -1;
    public static final int error_unsupported_media = -2;
    public static final int error_generic_stream = -3;
    public static final int error_end_of_file = -4;
    public static final int error_load_manifest = -5;
    public static final int error_load_manifest_cancel = -6;
    public static final int error_manifest_invalid = -7;
    public static final int error_manifest_empty = -8;
    public static final int error_video_size_not_supported = -9;

    // -10 - *: Non-playback errors
    public static final int error_no_media = -10;

    private Exception mException;
    private String mErrorMessage;
    private int mErrorCode;

    public AMPPlayerErrorBundle(Exception exception, String errorMessage, int errorCode) {
        mException = exception;
        mErrorMessage = errorMessage;
        mErrorCode = errorCode;
    }

    @Override
    public Exception getException() {
        return mException;
    }

    @Override
    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;

    }

    @Override
    public boolean equals(Object otherObj) {
        // Two bundles are equal when their codes match, whatever their exceptions or messages. A
        // null or non-bundle argument fails instanceof and gives false.
        if (otherObj instanceof AMPPlayerErrorBundle) {
            return mErrorCode == ((AMPPlayerErrorBundle) otherObj).mErrorCode;
        }
        return false;
    }
}
