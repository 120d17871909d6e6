/*
 * Event handing over a collection of Site objects; getServers returns the stored reference, and
 * toString embeds the collection's string form.
 */
package com.obtetra.acc_mobile.data.events.query;

import com.obtetra.acc_mobile.data.objects.Site;

import java.util.Collection;

public class ServersLoadedEvent {
    private Collection<Site> m_sites;


    public ServersLoadedEvent(Collection<Site> sites) {
        m_sites = sites;
    }


    public Collection<Site> getServers() {
        return m_sites;
    }


    @Override
    public String toString() {
        return "ServersLoadedEvent{" +
                "m_servers=" + m_sites +
                '}';
    }
}
