/*
 * Inner result object holding the gateway's capability names; the list is null when the
 * capabilities key is absent.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GatewayCapabilitiesValueInfo {
    @SerializedName("capabilities")
    @Expose
    private ArrayList<String> mCapabilities;

    public ArrayList<String> getCapabilities() {
        return mCapabilities;
    }
}
