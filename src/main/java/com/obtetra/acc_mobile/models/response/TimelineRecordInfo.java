/*
 * One timeline span, with start and end kept as the raw JSON strings.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.SerializedName;

public class TimelineRecordInfo {

    @SerializedName("start")
    public String start;

    @SerializedName("end")
    public String end;

}
