/*
 * Gson model of a web service error body holding a code and a message, plus shared status
 * constants.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.SerializedName;

public class WebServiceError {
    public final static int success = 0;
    public final static int error = -1;

    public final static int ERROR_400_INVALID_PARAMS = 400;
    public final static int ERROR_409_DUPLICATE_REGISTRATION = 409;
    public final static int ERROR_UNKNOWN = 999;

    public final static int defaultWebServiceError = -99999;

    /**
     * This is a primitive int, so a body without "code" yields 0, the same value as success.
     */
    @SerializedName("code")
    private int m_statusCode;

    @SerializedName("message")
    private String m_errorMessage;

    public int getStatusCode() {
        return m_statusCode;
    }
    public String getErrorMessage() {
        return m_errorMessage;
    }
}
