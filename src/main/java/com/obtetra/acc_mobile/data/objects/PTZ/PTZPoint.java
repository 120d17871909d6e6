/*
 * An x and y coordinate pair as doubles, exposed to Gson under the keys x and y; the constructor
 * stores both as given.
 */
package com.obtetra.acc_mobile.data.objects.PTZ;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PTZPoint {
    @Expose
    @SerializedName("x")
    public double x;
    @Expose
    @SerializedName("y")
    public double y;

    public PTZPoint(double mX, double mY) {
        this.x = mX;
        this.y = mY;
    }
}
