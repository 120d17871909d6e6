/*
 * Holds the numeric id and display name of one PTZ entry, filled by Gson from the JSON keys "id"
 * and "name".
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * A PTZ preset, tour or pattern as sent by the gateway.
 */
public class PTZControl {
    @SerializedName("id")
    private int mId;

    @SerializedName("name")
    private String mName;

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
