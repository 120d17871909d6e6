/*
 * Wraps a failed API call as an exception plus either a literal message or a message resource id,
 * and works out a displayable message when asked.
 */
package com.obtetra.acc_mobile.exception;

public class ApiErrorBundle implements ErrorBundle {
    private String mErrorMessage;
    private Exception mException;
    /**
     * Stays 0 when the string constructor is used, so 0 here means no resource id was given.
     */
    private int mErrorMessageResourceId = 0;

    public ApiErrorBundle(Exception exception, String errorMessage) {
        super();
        this.mException = exception;
        mErrorMessage = errorMessage;
    }

    public ApiErrorBundle(Exception exception, int errorMessageId) {
        super();
        this.mException = exception;
        this.mErrorMessageResourceId = errorMessageId;
    }

    public int getErrorMessageResourceId() {
        return mErrorMessageResourceId;
    }

    @Override
    public Exception getException() {
        return mException;
    }

    @Override
    public String getErrorMessage() {
        String errorMessage;

        // Falls back in order: the explicit message, then the exception's localized message, then
        // a fixed text. For example, a bundle built from a resource id and an exception whose
        // message is null returns "Unexpected error".
        if (mErrorMessage != null) {
            errorMessage = mErrorMessage;
        } else if (mException != null && mException.getLocalizedMessage() != null) {
            errorMessage = mException.getLocalizedMessage();
        } else {
            errorMessage = "Unexpected error";
        }

        return errorMessage;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the resolved messages, so two bundles built only from different resource ids,
        // with exceptions that have no message, are equal.
        return obj instanceof ApiErrorBundle
                && this.getErrorMessage().equals(((ApiErrorBundle) obj).getErrorMessage());
    }
}
