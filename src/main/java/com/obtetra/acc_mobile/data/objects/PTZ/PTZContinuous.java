/*
 * Continuous pan, tilt and zoom command payload: three numeric amounts plus an action string, each
 * field marked for Gson under a JSON key identical to its name.
 */
package com.obtetra.acc_mobile.data.objects.PTZ;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PTZContinuous {

    @Expose
    @SerializedName("panAmount")
    public double panAmount;
    @Expose
    @SerializedName("tiltAmount")
    public double tiltAmount;
    @Expose
    @SerializedName("zoomAmount")
    public double zoomAmount;
    @Expose
    @SerializedName("action")
    public String action;

    /**
     * Stores every argument as given, with no range or null checks.
     */
    public PTZContinuous(double panAmount, double tiltAmount, double zoomAmount, String action) {
        this.panAmount = panAmount;
        this.tiltAmount = tiltAmount;
        this.zoomAmount = zoomAmount;
        this.action = action;
    }
}
