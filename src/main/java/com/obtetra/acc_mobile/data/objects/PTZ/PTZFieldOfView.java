/*
 * Bundles a panel size, a PTZROI and a point into a single value; unlike its parts, its own fields
 * carry no Gson annotations.
 */
package com.obtetra.acc_mobile.data.objects.PTZ;

public class PTZFieldOfView {
    public PTZImagePanelSize imagePanelSize;
    public PTZROI ROI;
    public PTZPoint point;

    public PTZFieldOfView(PTZImagePanelSize imagePanelSize, PTZROI ROI, PTZPoint point) {
        this.imagePanelSize = imagePanelSize;
        this.ROI = ROI;
        this.point = point;
    }
}
