/*
 * Holds a REST error message with its HTTP status code. getException builds a new Exception from
 * the message on each call rather than storing one.
 */
package com.obtetra.acc_mobile.exception;

public class RestApiErrorBundle implements ErrorBundle {

    private String mMessage;
    private int mHttpCode;

    public RestApiErrorBundle(String message, int code) {
        this.mMessage = message;
        this.mHttpCode = code;
    }

    @Override
    public Exception getException() {
        return new Exception(getErrorMessage());
    }

    @Override
    public String getErrorMessage() {
        return mMessage;
    }

    public int getErrorCode() {
        return mHttpCode;
    }
}
