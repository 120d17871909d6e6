/*
 * Gson model of a camera's capabilities, holding only the analytic string list that
 * AnalyticInfoMap turns into a lookup set.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CapabilityInfo {
    @SerializedName("analytic")
    private ArrayList<String> mAnalytics;

    public ArrayList<String> getAnalytics() {
        return mAnalytics;
    }
}
