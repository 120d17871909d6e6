/*
 * Registration payload that Gson serializes with capitalized keys; AppId and DeviceType start with
 * fixed values, while the device, user and domain ids come from the constructor.
 */
package com.obtetra.acc_mobile.models.request;

import com.google.gson.annotations.SerializedName;

public class HermesRegisterInfo {
    @SerializedName("AppId")
    private String AppId = "ACC Mobile 3";
    /**
     * Has no setter, so it keeps its initial value unless Gson or reflection sets it.
     */
    @SerializedName("DeviceType")
    private String DeviceType = "FCM";
    @SerializedName("DeviceId")
    private String DeviceId;
    @SerializedName("UserId")
    private String UserId;
    @SerializedName("DomainId")
    private String DomainId;

    public HermesRegisterInfo(String DeviceId, String UserId, String DomainId) {

        this.DeviceId = DeviceId;
        this.UserId = UserId;
        this.DomainId = DomainId;
    }

    public String getAppId() {
        return AppId;
    }

    public void setAppId(String appId) {
        AppId = appId;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    /**
     * Lists all five serialized fields, useful for logging the registration that is sent.
     */
    @Override
    public String toString() {
        return "HermesRegisterInfo{" +
                "AppId='" + AppId + '\'' +
                ", DeviceType='" + DeviceType + '\'' +
                ", DeviceId='" + DeviceId + '\'' +
                ", UserId='" + UserId + '\'' +
                ", DomainId='" + DomainId + '\'' +
                '}';
    }
}
