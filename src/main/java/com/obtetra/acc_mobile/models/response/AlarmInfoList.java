/*
 * Gson wrapper for the alarms array of a response; the list is null when the key is absent, and
 * setAlarms can replace it after parsing.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AlarmInfoList {

    @SerializedName("alarms")
    private ArrayList<AlarmInfo> mAlarms;

    public ArrayList<AlarmInfo> getAlarms() {
        return mAlarms;
    }

    public void setAlarms(ArrayList<AlarmInfo> alarms) {
        mAlarms = alarms;
    }

    @Override
    public String toString() {
        return "AlarmInfoList{" +
                "m_alarms=" + mAlarms +
                '}';
    }
}
