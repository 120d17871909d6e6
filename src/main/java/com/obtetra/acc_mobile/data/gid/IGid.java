/*
 * Root interface for identifiers; getType tells which of the six kinds listed in Type an id is.
 */
package com.obtetra.acc_mobile.data.gid;

public interface IGid {
    enum Type { unknown, gateway, server, alarm, camera, savedView, }

    Type getType();
}
