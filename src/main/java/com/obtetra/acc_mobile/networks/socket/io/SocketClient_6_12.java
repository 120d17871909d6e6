/*
 * Supports version 6.12 by inheriting all 6.10 behavior unchanged and overriding only getVersion.
 */
package com.obtetra.acc_mobile.networks.socket.io;

import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.gid.GidGateway;

import java.net.URI;

/**
 * Socket Client supporting Acc v6.12
 */
public class SocketClient_6_12 extends SocketClient_6_10 {
    public SocketClient_6_12(String ip, String port) {
        super(ip, port);
    }

    public SocketClient_6_12(URI webSocketURL, GidGateway gidGateway) {
        super(webSocketURL, gidGateway);
    }

    /**
     * The reported version is the only difference from the parent client.
     */
    @Override
    public Constant.WebEndpointVersion getVersion() {
        return Constant.WebEndpointVersion.VERSION_6_12;
    }
}
