/*
 * Gson model of one gateway notification: time, site, type, a single id or a list of ids, a
 * sequence string and a nested event that may be null. All values stay as the strings received,
 * and none are parsed here.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GatewayNotificationInfo {
    @SerializedName("time")
    private String mTime;
    @SerializedName("siteId")
    private String mSiteId;
    @SerializedName("type")
    private String mType;
    @SerializedName("id")
    private String mId;
    @SerializedName("ids")
    private ArrayList<String> mIds;
    @SerializedName("sequence")
    private String mSequence;
    @SerializedName("event")
    private GatewayNotificationEventInfo mEvent;

    /**
     * Returns the raw time string under the getter name getTimestamp.
     */
    public String getTimestamp() {
        return mTime;
    }

    public String getSiteId() {
        return mSiteId;
    }

    public String getType() {
        return mType;
    }

    public ArrayList<String> getIds() {
        return mIds;
    }

    public String getSequence() {
        return mSequence;
    }

    public String getId(){return mId;}

    public GatewayNotificationEventInfo getEvent() {
        return mEvent;
    }

    /**
     * Leaves out the nested event.
     */
    @Override
    public String toString() {
        return "GatewayNotificationInfo{" +
                "mTime='" + mTime + '\'' +
                ", mSiteId='" + mSiteId + '\'' +
                ", mType='" + mType + '\'' +
                ", mId='" + mId + '\'' +
                ", mIds=" + mIds +
                ", mSequence='" + mSequence + '\'' +
                '}';
    }
}
