/*
 * Gson wrapper that maps the "timelines" array to a list of TimelineInfo.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TimelineInfoList {

    @SerializedName("timelines")
    public ArrayList<TimelineInfo> timelineInfos;

}
