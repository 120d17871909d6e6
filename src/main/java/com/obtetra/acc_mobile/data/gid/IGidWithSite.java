/*
 * Adds access to a server gid string on top of the kind; GidSite and its subclasses implement it.
 */
package com.obtetra.acc_mobile.data.gid;

public interface IGidWithSite extends IGid {
    String getServerGid();
}
