/*
 * Single shared factory, created on first use, that builds GidGateway and GidSite objects from gid
 * strings.
 */
package com.obtetra.acc_mobile.data.gid;

public class GidFactory {
    private static GidFactory m_gidFactory;
    private GidFactory() { }

    public static GidFactory getInstance() {
        // Built on the first call; each later call returns that same instance.
        if (m_gidFactory == null) { m_gidFactory = new GidFactory(); }
        return m_gidFactory;
    }


    public GidGateway getGidGateway(String gatewayGid) {
        // Returns a new object on every call; two results for the same string are equal by value,
        // not by identity.
        return new GidGateway(gatewayGid);
    }

    public GidSite getGidServer(String serverGid) {
        return new GidSite(serverGid);
    }
}
