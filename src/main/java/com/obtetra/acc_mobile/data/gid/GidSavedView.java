/*
 * Identifies a saved view by its string id on top of the Gid type tag, and Gson serializes that id
 * under the key savedViewGid.
 */
package com.obtetra.acc_mobile.data.gid;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GidSavedView extends Gid {
    @Expose
    @SerializedName("savedViewGid")
    protected String m_savedViewGid;


    /**
     * Sets type to savedView. equals and hashCode need a non-null id.
     */
    public GidSavedView(String gidSavedView) {
        m_savedViewGid = gidSavedView;
        m_type = Type.savedView;
    }


    public String getId() {
        return m_savedViewGid;
    }


    /**
     * Matches only when both type and saved view id are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GidSavedView)) return false;
        // The Gid part must also match before the ids are compared.
        if (!super.equals(o)) return false;
        GidSavedView savedView = (GidSavedView) o;
        return m_savedViewGid.equals(savedView.m_savedViewGid);
    }

    @Override
    public int hashCode() {
        // Mixes the Gid hash with the id hash; a Gid hash of 2 and an id hash of 5 give 2 * 31 + 5
        // = 67.
        return super.hashCode() * 31 + m_savedViewGid.hashCode();
    }


    @Override
    public String toString() {
        return "GidSavedView{" +
                "m_savedViewGid='" + m_savedViewGid + '\'' +
                '}';
    }
}
