/*
 * Identifies a server by one gid string, which Gson maps under "serverGid"; GidAlarm and GidCamera
 * extend it and add their own gid on top.
 */
package com.obtetra.acc_mobile.data.gid;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GidSite extends Gid implements IGidWithSite {
    @Expose
    @SerializedName("serverGid")
    protected String m_serverGid;


    public GidSite(String gidServer) {
        m_serverGid = gidServer;
        // The public constructor marks the server kind; subclasses go through the copy constructor
        // and then set their own kind.
        m_type = Type.server;
    }

    /**
     * Used by GidAlarm and GidCamera: copies only the server gid and leaves m_type for the
     * subclass to set.
     */
    protected GidSite(GidSite gidSite) { m_serverGid = gidSite.getServerGid(); }


    @Override
    public String getServerGid() {
        return m_serverGid;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GidSite)) return false;
        if (!super.equals(o)) return false;
        GidSite site = (GidSite) o;
        // m_serverGid is dereferenced here and in hashCode, so it is expected to be non-null.
        return m_serverGid.equals(site.m_serverGid);
    }

    @Override
    public int hashCode() {
        // With type hash T and server gid "s" (hash 115), the result is T*31+115; subclasses then
        // multiply this by 31 and add their own gid hash.
        return super.hashCode() * 31 + m_serverGid.hashCode();
    }


    @Override
    public String toString() {
        return "GidServer{" +
                "m_serverGid='" + m_serverGid + '\'' +
                '}';
    }
}
