/*
 * SiteEvent carrying a site status and a login-attempt flag, both fixed at construction, so
 * receivers can tell status reports that come with a login attempt from other reports.
 */
package com.obtetra.acc_mobile.data.events.notification;

import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Site;

public class SiteStatusEvent extends SiteEvent
{
    private Site.SiteStatus m_siteStatus;
    private boolean isLoginAttempt;

    public SiteStatusEvent(GidSite gidSite, Site.SiteStatus status, boolean isLoginAttempt) {
        super(gidSite);
        m_siteStatus = status;
        this.isLoginAttempt = isLoginAttempt;
    }

    public Site.SiteStatus getSiteStatus() {
        return m_siteStatus;
    }

    public boolean isLoginAttempt() {
        return isLoginAttempt;
    }

    @Override
    public String toString() {
        // Prints only the status; the flag and the base gid are left out.
        return "ServerStatusEvent{" +
                "m_siteStatus=" + m_siteStatus +
                '}';
    }
}
