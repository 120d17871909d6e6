/*
 * Holds only an error message and never carries an exception, so getException always returns null.
 */
package com.obtetra.acc_mobile.exception;

public class BlueAPIError implements ErrorBundle {

    private String mErrorMessage;

    public BlueAPIError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    @Override
    public Exception getException() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return mErrorMessage;
    }

}
