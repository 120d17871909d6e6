/*
 * Gson model of a rule action event: camera id, type and execution delays, all held as strings,
 * with no accessors.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.SerializedName;

public class RuleActionEventInfo{

    @SerializedName("executionDelaysMs")
    private String delays;

    @SerializedName("cameraId")
    private String cameraId;

    @SerializedName("type")
    private String type;

}
