/*
 * Width and height of an image panel as doubles, exposed to Gson under the keys width and height;
 * the constructor stores both unchanged.
 */
package com.obtetra.acc_mobile.data.objects.PTZ;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PTZImagePanelSize {
    @Expose
    @SerializedName("width")
    public double width;
    @Expose
    @SerializedName("height")
    public double height;

    public PTZImagePanelSize(double mWidth, double mHeight) {
        this.width = mWidth;
        this.height = mHeight;
    }
}
