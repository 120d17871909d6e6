/*
 * Keeps all SocketClient_Legacy behaviour and only changes the reported version, so error bundles
 * built by the inherited legacy path carry VERSION_6_8 instead of VERSION_LEGACY.
 */
package com.obtetra.acc_mobile.networks.socket.io;

import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.gid.GidGateway;

import java.net.URI;

public class SocketClient_6_8 extends SocketClient_Legacy {

    public SocketClient_6_8(URI webSocketURL, GidGateway gidGateway) {
        super(webSocketURL, gidGateway);
    }

    public SocketClient_6_8(String ip, String port) {
        super(ip, port);
    }

    @Override
    public Constant.WebEndpointVersion getVersion() {
        return Constant.WebEndpointVersion.VERSION_6_8;
    }
}
