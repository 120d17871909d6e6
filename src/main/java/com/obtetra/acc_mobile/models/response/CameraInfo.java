/*
 * Gson model of one camera: identity, location, model, connection state and default frame size,
 * plus nested links, capabilities and PTZ info. The three helper maps carry no serialization
 * annotations; they are preset from null and replaced through the setters. getPerspective turns
 * the raw perspective string into a CameraPerspective.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CameraInfo {
    @SerializedName("id")
    @Expose
    private String mId;
    @SerializedName("name")
    @Expose
    private String mName;
    @SerializedName("location")
    @Expose
    private String mLocation;
    @SerializedName("model")
    @Expose
    private String mModel;
    @SerializedName("recordedData")
    @Expose
    private boolean mRecordedData;
    /**
     * Starts as false, but an explicit JSON null overwrites it, so isClientDewarpingEnabled can
     * return null and unboxing that result would throw.
     */
    @SerializedName("enableClientDewarping")
    @Expose
    private Boolean enableClientDewarping = false;
    /**
     * Raw string that getPerspective converts; only an exact match to a CameraPerspective constant
     * name gives a value other than UNKNOWN.
     */
    @SerializedName("perspective")
    @Expose
    private String perspective;
    @SerializedName("connected")
    @Expose
    private boolean isConnected;
    @SerializedName("active")
    @Expose
    private boolean isActive;
    @SerializedName("defaultWidth")
    @Expose
    private int mDefaultWidth;
    @SerializedName("defaultHeight")
    @Expose
    private int mDefaultHeight;
    @SerializedName("connectionState")
    @Expose
    private String mConnectionState;

    @SerializedName("links")
    private ArrayList<LinkInfo> mLinks;

    @SerializedName("capabilities")
    private CapabilityInfo mCapabilityInfo;

    @SerializedName("ptzInfo")
    private PTZInfo mPTZInfo;

    /**
     * Preset so that the getters return an object until a setter replaces it; an AnalyticInfoMap
     * built from null holds an empty set, so its checks return false.
     */
    private LinkInfoMap mLinkInfoMap = new LinkInfoMap(null);
    private AnalyticInfoMap mAnalyticsInfoMap = new AnalyticInfoMap(null);
    private PTZInfoMap mPtzInfoMap = new PTZInfoMap(null);

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getModel() {
        return mModel;
    }

    public boolean getRecordedData() {
        return mRecordedData;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isActive() {
        return isActive;
    }

    public int getDefaultWidth() {
        return mDefaultWidth;
    }

    public int getDefaultHeight() {
        return mDefaultHeight;
    }

    public String getConnectionState() {
        return mConnectionState;
    }

    public ArrayList<LinkInfo> getLinks() {
        return mLinks;
    }

    public CapabilityInfo getCapabilityInfo() {
        return mCapabilityInfo;
    }

    public PTZInfo getPTZInfo() {
        return mPTZInfo;
    }

    public void setLinkInfoMap(LinkInfoMap linkInfoMap) {
        this.mLinkInfoMap = linkInfoMap;
    }

    public void setAnalyticsInfoMap(AnalyticInfoMap analyticsInfoMap) {
        this.mAnalyticsInfoMap = analyticsInfoMap;
    }

    public void setPtzInfoMap(PTZInfoMap ptzInfoMap) {
        this.mPtzInfoMap = ptzInfoMap;
    }

    public LinkInfoMap getLinkInfoMap() {
        return mLinkInfoMap;
    }

    public AnalyticInfoMap getAnalyticsInfoMap() {
        return mAnalyticsInfoMap;
    }

    public PTZInfoMap getPtzInfoMap() {
        return mPtzInfoMap;
    }

    /**
     * Leaves out the links, capabilities, PTZ info, perspective and dewarping flag.
     */
    @Override
    public String toString() {
        return "CameraInfo{" +
                "mId='" + mId + '\'' +
                ", mName='" + mName + '\'' +
                ", mLocation='" + mLocation + '\'' +
                ", mModel='" + mModel + '\'' +
                ", mRecordedData=" + mRecordedData +
                ", isConnected=" + isConnected +
                ", isActive=" + isActive +
                ", mDefaultWidth=" + mDefaultWidth +
                ", mDefaultHeight=" + mDefaultHeight +
                ", mConnectionState='" + mConnectionState + '\'' +
                '}';
    }

    /**
     * valueOf throws for a null or unmatched string, and both cases map to UNKNOWN; for example
     * "wall" yields UNKNOWN, while "WALL" yields WALL.
     */
    public CameraPerspective getPerspective() {
        try {
            return CameraPerspective.valueOf(perspective);
        } catch(Exception e) {
            return CameraPerspective.UNKNOWN;
        }
    }

    public Boolean isClientDewarpingEnabled() {
        return this.enableClientDewarping;
    }
}
