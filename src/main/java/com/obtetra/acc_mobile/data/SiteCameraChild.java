/*
 * Wraps one Camera as a child item under a site; serializing it also requires Camera to be
 * serializable.
 */
package com.obtetra.acc_mobile.data;

import com.obtetra.acc_mobile.data.objects.Camera;

import java.io.Serializable;

public class SiteCameraChild implements Serializable{

    private Camera mCamera;

    public SiteCameraChild(Camera camera) {mCamera = camera;}

    public Camera getCamera(){return mCamera;}
}
