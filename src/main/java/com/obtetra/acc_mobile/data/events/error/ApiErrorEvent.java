/*
 * Wraps an exception from a failed call as an ErrorBundle, reading its localized message once at
 * construction so later callers get that same text.
 */
package com.obtetra.acc_mobile.data.events.error;

import com.obtetra.acc_mobile.exception.ErrorBundle;

public class ApiErrorEvent implements ErrorBundle {

    private Exception m_exception;
    private String m_errorMessage;

    public ApiErrorEvent(Exception e) {
        m_exception = e;
        // e must be non-null, because its message is read right here.
        m_errorMessage = e.getLocalizedMessage();
    }


    @Override
    public Exception getException() {
        return m_exception;
    }

    @Override
    public String getErrorMessage() {
        return m_errorMessage;
    }

    @Override
    public String toString() {
        // Keeps Object's default class-and-hash form rather than showing the message.
        return super.toString();
    }
}
