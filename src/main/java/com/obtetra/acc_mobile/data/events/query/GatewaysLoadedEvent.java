/*
 * Event handing over a collection of Gateway objects; getGateways returns the stored reference.
 */
package com.obtetra.acc_mobile.data.events.query;

import com.obtetra.acc_mobile.data.objects.Gateway;

import java.util.Collection;

public class GatewaysLoadedEvent {
    private Collection<Gateway> m_gateways;

    public GatewaysLoadedEvent(Collection<Gateway> gateways) {
        m_gateways = gateways;
    }

    public Collection<Gateway> getGateways() {
        return m_gateways;
    }


    @Override
    public String toString() {
        // Embeds the collection's own string form, which calls each gateway's toString.
        return "GatewayLoadedEvent{" +
                "m_gateways=" + m_gateways +
                '}';
    }
}
