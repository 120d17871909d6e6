/*
 * Gson model of a gateway error's code, name and description, with setters so callers can also
 * build one by hand; the code is kept as a string, not a number.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GatewayErrorMeta {

    @SerializedName("description")
    @Expose
    private String mDescription;

    @SerializedName("code")
    @Expose
    private String mErrorCode;

    @SerializedName("name")
    @Expose
    private String mName;

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getName() {
        return mName;
    }

    public void setErrorCode(String mErrorCode) {
        this.mErrorCode = mErrorCode;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    /**
     * Labels its output GatewayErrorInfo rather than the class name, which matters when searching
     * logs.
     */
    @Override
    public String toString() {
        return "GatewayErrorInfo{" +
                "mErrorCode='" + mErrorCode + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mName='" + mName + '\'' +
                '}';
    }
}
