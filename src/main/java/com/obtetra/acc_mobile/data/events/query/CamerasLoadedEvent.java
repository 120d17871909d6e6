/*
 * Event handing over a collection of Camera objects; getCameras returns the stored reference, so
 * receivers share one collection.
 */
package com.obtetra.acc_mobile.data.events.query;

import com.obtetra.acc_mobile.data.objects.Camera;

import java.util.Collection;

public class CamerasLoadedEvent {
    private Collection<Camera> m_cameras;


    public CamerasLoadedEvent(Collection<Camera> cameras) {
        m_cameras = cameras;
    }


    public Collection<Camera> getCameras() {
        return m_cameras;
    }
}
