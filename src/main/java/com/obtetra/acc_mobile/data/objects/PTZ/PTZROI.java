/*
 * Plain Gson-serialized rectangle whose JSON keys match the field names x, y, width and height.
 */
package com.obtetra.acc_mobile.data.objects.PTZ;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A region of the image panel as x, y, width and height doubles, in constructor order.
 */
public class PTZROI {
    @Expose
    @SerializedName("x")
    public double x;
    @Expose
    @SerializedName("y")
    public double y;
    @Expose
    @SerializedName("width")
    public double width;
    @Expose
    @SerializedName("height")
    public double height;

    public PTZROI(double mX, double mY, double mWidth, double mHeight) {
        this.x = mX;
        this.y = mY;
        this.width = mWidth;
        this.height = mHeight;
    }
}
