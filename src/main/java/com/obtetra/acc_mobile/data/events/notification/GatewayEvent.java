/*
 * Base event for anything keyed by a gateway gid; subclasses add a status or site map, and getGid
 * returns the IGidWithGateway given at construction.
 */
package com.obtetra.acc_mobile.data.events.notification;

import com.obtetra.acc_mobile.data.gid.IGidWithGateway;

public class GatewayEvent {
    private IGidWithGateway m_gid;


    public GatewayEvent(IGidWithGateway gidGateway) {
        m_gid = gidGateway;
    }

    public IGidWithGateway getGid() { return m_gid; }


    @Override
    public String toString() {
        return "GatewayEvent{" +
                "m_gidGateway=" + m_gid +
                '}';
    }
}
