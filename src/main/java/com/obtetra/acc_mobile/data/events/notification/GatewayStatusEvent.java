/*
 * GatewayEvent carrying a single gateway status alongside the gateway gid, both set once at
 * construction.
 */
package com.obtetra.acc_mobile.data.events.notification;

import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.data.objects.Gateway;

public class GatewayStatusEvent extends GatewayEvent {
    private Gateway.GatewayStatus m_gatewayStatus;


    public GatewayStatusEvent(GidGateway gidGateway, Gateway.GatewayStatus status) {
        super(gidGateway);
        m_gatewayStatus = status;
    }


    public Gateway.GatewayStatus getGatewayStatus() { return m_gatewayStatus; }


    @Override
    public String toString() {
        // Prints only the status; the gid held by the base class is left out.
        return "GatewayStatusEvent{" +
                "m_gatewayStatus=" + m_gatewayStatus +
                '}';
    }
}
