/*
 * Adds access to a gateway gid string on top of the kind; GatewayEvent holds this type.
 */
package com.obtetra.acc_mobile.data.gid;

public interface IGidWithGateway extends IGid {
    String getGatewayGid();
}
