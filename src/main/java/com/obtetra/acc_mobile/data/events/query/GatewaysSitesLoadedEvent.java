/*
 * Event holding a gateway collection and a site collection together; unlike the other loaded
 * events, its setters let a receiver replace either collection after construction.
 */
package com.obtetra.acc_mobile.data.events.query;

import com.obtetra.acc_mobile.data.objects.Gateway;
import com.obtetra.acc_mobile.data.objects.Site;

import java.util.Collection;

public class GatewaysSitesLoadedEvent {
    private Collection<Gateway> m_gateways;
    private Collection<Site> m_sites;


    public GatewaysSitesLoadedEvent(Collection<Gateway> gateways, Collection<Site> sites) {
        m_gateways = gateways;
        m_sites = sites;
    }


    public Collection<Gateway> getGateways() {
        return m_gateways;
    }

    public void setGateways(Collection<Gateway> gateways) {
        m_gateways = gateways;
    }

    /**
     * Returns the site collection; this getter and its setter use the server wording for sites.
     */
    public Collection<Site> getServers() {
        return m_sites;
    }

    public void setServers(Collection<Site> sites) {
        m_sites = sites;
    }
}
