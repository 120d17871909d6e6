/*
 * Plain holder for an alert notification's site id, alert name and alert id, set in the
 * constructor and read through getters; it has no Gson annotations.
 */
package com.obtetra.acc_mobile.models.response;

public class AlertNotification {
    private String mSiteId;
    private String mAlertName;
    private String mAlertId;

    public AlertNotification(String mSiteId, String mAlertName, String mAlertId) {
        this.mSiteId = mSiteId;
        this.mAlertName = mAlertName;
        this.mAlertId = mAlertId;
    }

    /**
     * Log output that shows all three fields quoted.
     */
    @Override
    public String toString() {
        return "AlertNotification{" +
                "mSiteId='" + mSiteId + '\'' +
                ", mAlertName='" + mAlertName + '\'' +
                ", mAlertId='" + mAlertId + '\'' +
                '}';
    }

    public String getSiteId() {
        return mSiteId;
    }

    public String getAlertName() {
        return mAlertName;
    }

    public String getAlertId() {
        return mAlertId;
    }
}
