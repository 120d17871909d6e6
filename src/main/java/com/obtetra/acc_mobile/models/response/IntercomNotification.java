/*
 * Plain holder for an intercom notification's site id, device name and device id, set at
 * construction and read through getters; it has no Gson annotations.
 */
package com.obtetra.acc_mobile.models.response;

public class IntercomNotification {
    private String mSiteId;
    private String mDeviceName;
    private String mDeviceId;

    public IntercomNotification(String siteId, String deviceName, String deviceId) {
        mSiteId = siteId;
        mDeviceName = deviceName;
        mDeviceId = deviceId;
    }

    /**
     * Log output that shows all three fields quoted.
     */
    @Override
    public String toString() {
        return "IntercomNotification{" +
                "mSiteId='" + mSiteId + '\'' +
                ", mDeviceName='" + mDeviceName + '\'' +
                ", mDeviceId='" + mDeviceId + '\'' +
                '}';
    }

    public String getSiteId() {
        return mSiteId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getDeviceId() {
        return mDeviceId;
    }
}
