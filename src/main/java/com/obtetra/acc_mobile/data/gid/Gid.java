/*
 * Base identifier that holds only a kind, which Gson reads and writes under the key "type";
 * subclasses chain equals and hashCode through it.
 */
package com.obtetra.acc_mobile.data.gid;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Gid implements IGid {
    @Expose
    @SerializedName("type")
    protected Type m_type = Type.unknown;


    @Override
    public Type getType() {
        return m_type;
    }

    public void setType(Type type) {
        m_type = type;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Gid)) return false;
        Gid gid = (Gid) o;
        // Comparing the kind keeps identifiers apart: a server GidSite never equals an alarm
        // GidAlarm that has the same server gid.
        return m_type == gid.m_type;
    }

    @Override
    public int hashCode() {
        return m_type.hashCode();
    }
}
