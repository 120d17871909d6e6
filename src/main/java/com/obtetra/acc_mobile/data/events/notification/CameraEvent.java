/*
 * SiteEvent subtype for a camera gid, which is kept both as the base gid and in a typed public
 * field.
 */
package com.obtetra.acc_mobile.data.events.notification;

import com.obtetra.acc_mobile.data.gid.GidCamera;

public class CameraEvent extends SiteEvent {
    public GidCamera gidCamera;

    public CameraEvent(GidCamera gidCamera) {
        super(gidCamera);
        this.gidCamera = gidCamera;
    }
}
