/*
 * Identifies a camera by the server gid of its site plus a camera gid string; equals and hashCode
 * combine the camera kind, both strings, and the checks GidSite inherits.
 */
package com.obtetra.acc_mobile.data.gid;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GidCamera extends GidSite implements IGidWithSite {
    @Expose
    @SerializedName("cameraGid")
    protected String m_cameraGid;


    public GidCamera(GidSite gidSite, String gidCamera) {
        super(gidSite);
        m_cameraGid = gidCamera;
        // Set after super, because the copy constructor leaves the kind at its default of unknown.
        m_type = Type.camera;
    }


    public String getCameraGid() {
        return m_cameraGid;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GidCamera)) return false;
        if (!super.equals(o)) return false;
        GidCamera camera = (GidCamera) o;
        // m_cameraGid is dereferenced here and in hashCode, so it is expected to be non-null.
        return m_cameraGid.equals(camera.m_cameraGid);
    }

    @Override
    public int hashCode() {
        // With site hash S and camera gid "c" (hash 99), the result is S*31+99.
        return super.hashCode() * 31 + m_cameraGid.hashCode();
    }


    @Override
    public String toString() {
        return "GidCamera{" +
                "m_cameraGid='" + m_cameraGid + '\'' +
                '}';
    }
}
