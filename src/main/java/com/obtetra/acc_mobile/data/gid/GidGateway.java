/*
 * Identifies a gateway by one gid string, which Gson maps under "gatewayGid"; equality needs the
 * gateway kind from Gid and an equal gateway gid.
 */
package com.obtetra.acc_mobile.data.gid;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GidGateway extends Gid implements IGidWithGateway  {
    @Expose
    @SerializedName("gatewayGid")
    protected String m_gatewayGid;


    public GidGateway(String gidGateway) {
        m_gatewayGid = gidGateway;
        // The kind is assigned after the field initializer has set unknown, so a public
        // construction always yields the gateway kind.
        m_type = Type.gateway;
    }

    /**
     * Copies only the gateway gid and leaves m_type at unknown, so a subclass must assign the kind
     * itself.
     */
    protected GidGateway(GidGateway gidGateway) { m_gatewayGid = gidGateway.getGatewayGid(); }

    protected GidGateway(GidSite gidSite) { }


    @Override
    public String getGatewayGid() {
        return m_gatewayGid;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GidGateway)) return false;
        if (!super.equals(o)) return false;
        GidGateway gateway = (GidGateway) o;
        // m_gatewayGid is dereferenced here and in hashCode, so it is expected to be non-null.
        return m_gatewayGid.equals(gateway.m_gatewayGid);
    }

    @Override
    public int hashCode() {
        // With type hash T and gateway gid "g" (hash 103), the result is T*31+103.
        return super.hashCode() * 31 + m_gatewayGid.hashCode();
    }


    @Override
    public String toString() {
        return "GidGateway{" +
                "m_gatewayGid='" + m_gatewayGid + '\'' +
                '}';
    }
}
