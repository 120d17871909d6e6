/*
 * GatewayEvent subtype that accepts only a concrete GidGateway and adds no data of its own.
 */
package com.obtetra.acc_mobile.data.events.notification;

import com.obtetra.acc_mobile.data.gid.GidGateway;

public class GatewayRemoveEvent extends GatewayEvent {

    public GatewayRemoveEvent(GidGateway gidGateway) {
        super(gidGateway);
    }
}
