/*
 * Event payload inside a gateway notification: the event type, the camera id it concerns and a
 * nested RuleActionEventInfo; only type and camera id have getters.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.SerializedName;

public class GatewayNotificationEventInfo {

    @SerializedName("type")
    private String type;

    @SerializedName("cameraId")
    private String cameraId;

    @SerializedName("event")
    private RuleActionEventInfo ruleActionEventInfo;

    public String getType() {
        return type;
    }

    public String getCameraId() {
        return cameraId;
    }

}
