/*
 * One entry in an alert's event history, holding the raw time and type strings;
 * ALERT_EVENT_TRIGGERED is the type value for a trigger event.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AlertHistory {

    public static String ALERT_EVENT_TRIGGERED = "triggered";

    @Expose
    @SerializedName("time")
    String mTime;

    @Expose
    @SerializedName("type")
    String mType;

    public String getType() {
        return mType;
    }

    public String getTime() {
        return mTime;
    }
}
