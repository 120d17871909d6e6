/*
 * Gson model of one camera's timeline, split into motion, recorded and unloaded spans, each a list
 * of start/end string pairs.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TimelineInfo {
    @SerializedName("cameraId")
    public String cameraId;

    @SerializedName("motion")
    public ArrayList<TimelineRecordInfo> motionInfos;

    @SerializedName("record")
    public ArrayList<TimelineRecordInfo> recordInfos;

    @SerializedName("unloaded")
    public ArrayList<TimelineRecordInfo> unloadedInfos;
}
