package com.obtetra.acc_mobile.networks.socket.io;

import com.obtetra.acc_mobile.data.Constant;
import com.obtetra.acc_mobile.data.gid.GidGateway;
import com.obtetra.acc_mobile.exception.SocketErrorBundle;
import com.obtetra.acc_mobile.models.response.GatewayErrorMeta;

import java.net.URI;

/**
 * Base client for older endpoint versions.
 */
public class SocketClient_Legacy extends SocketClient {
    public SocketClient_Legacy(URI webSocketURL, GidGateway gidGateway) {
        super(webSocketURL, gidGateway);
    }

    public SocketClient_Legacy(String ip, String port) {
        super(ip, port);
    }

    @Override
    public Constant.WebEndpointVersion getVersion() {
        return Constant.WebEndpointVersion.VERSION_LEGACY;
    }

    // Legacy method of handling any web gateway error coming from the server:
    // the error bundle carries the endpoint version along with the meta.
    @Override
    public SocketErrorBundle configureSocketErrorBundle(GatewayErrorMeta gatewayErrorMeta) {
        // getVersion() is virtual, so a subclass such as SocketClient_6_8 puts its own version
        // into the bundle, not VERSION_LEGACY.
        return new SocketErrorBundle(gatewayErrorMeta, getVersion());
    }
}
