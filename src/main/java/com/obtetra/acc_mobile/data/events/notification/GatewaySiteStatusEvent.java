/*
 * GatewayEvent that also carries a map from site gids to site statuses, so one event can report
 * every site under a gateway.
 */
package com.obtetra.acc_mobile.data.events.notification;

import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.data.gid.GidSite;
import com.obtetra.acc_mobile.data.objects.Site;

import java.util.Map;

public class GatewaySiteStatusEvent extends GatewayEvent {
    private Map<GidSite, Site.SiteStatus> m_siteStatus;


    public GatewaySiteStatusEvent(GidGateway gidGateway, Map<GidSite, Site.SiteStatus> siteStatus) {
        super(gidGateway);
        m_siteStatus = siteStatus;
    }

    /**
     * Package-private, so only code in this package can read the map; the stored reference is
     * returned as is.
     */
    Map<GidSite, Site.SiteStatus> getSiteStatus() { return m_siteStatus; }


    @Override
    public String toString() {
        return "ServerStatusEvent{" +
                "m_siteStatus=" + m_siteStatus +
                '}';
    }
}
