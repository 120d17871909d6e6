/*
 * Base event keyed by a site gid; CameraEvent and SiteStatusEvent extend it, and getGid returns
 * the IGidWithSite set at construction.
 */
package com.obtetra.acc_mobile.data.events.notification;

import com.obtetra.acc_mobile.data.gid.IGidWithSite;

public class SiteEvent {
    private IGidWithSite m_gid;


    public SiteEvent(IGidWithSite gidServer) {
        m_gid = gidServer;
    }


    public IGidWithSite getGid() { return m_gid; }


    @Override
    public String toString() {
        return "ServerEvent{" +
                "m_gidServer=" + m_gid +
                '}';
    }
}
