/*
 * Identifies an alarm by the server gid of its site plus an alarm gid string; equality needs the
 * same kind, the same server gid and the same alarm gid.
 */
package com.obtetra.acc_mobile.data.gid;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GidAlarm extends GidSite {
    @Expose
    @SerializedName("alarmGid")
    protected String m_alarmGid;


    public GidAlarm(GidSite gidSite, String gidAlarm) {
        // The protected GidSite copy constructor copies only the server gid; the kind is assigned
        // after it, so it ends up as alarm.
        super(gidSite);
        m_alarmGid = gidAlarm;
        m_type = Type.alarm;
    }


    public String getAlarmGid() { return m_alarmGid; }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GidAlarm)) return false;
        if (!super.equals(o)) return false;
        GidAlarm alarm = (GidAlarm) o;
        return m_alarmGid.equals(alarm.m_alarmGid);
    }

    @Override
    public int hashCode() {
        // Folds the alarm gid into the site hash: with site hash S and alarm gid "a" (hash 97),
        // the result is S*31+97.
        return super.hashCode() * 31 + m_alarmGid.hashCode();
    }


    @Override
    public String toString() {
        return "GidAlarm{" +
                "m_alarmGid='" + m_alarmGid + '\'' +
                '}';
    }
}
