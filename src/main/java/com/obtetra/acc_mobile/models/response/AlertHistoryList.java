/*
 * Gson wrapper that reads the events array into AlertHistory entries; the getter returns null if
 * the key is missing.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AlertHistoryList {

    @Expose
    @SerializedName("events")
    private ArrayList<AlertHistory> mAlarmHistoryList;

    public ArrayList<AlertHistory> getAlarmHistoryList() {
        return mAlarmHistoryList;
    }
}
