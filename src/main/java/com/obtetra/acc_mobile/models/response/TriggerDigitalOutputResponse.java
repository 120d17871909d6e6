/*
 * Gson model of a digital output trigger reply, giving the error and the command id; a field
 * absent from the JSON reads as 0.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.SerializedName;

public class TriggerDigitalOutputResponse {

    @SerializedName("error")
    private int mError;

    @SerializedName("cmdId")
    private int mCmdId;

    public int getCmdId() {
        return mCmdId;
    }

    public int getError() {
        return mError;
    }
}
