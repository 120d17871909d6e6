/*
 * Gson envelope of the gateway capabilities response: a status string plus a result object whose
 * capability list GatewayCapability reads.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GatewayCapabilitiesInfo {
    @SerializedName("result")
    @Expose
    private GatewayCapabilitiesValueInfo mCapabilitiesValueInfo;
    @SerializedName("status")
    @Expose
    private String mStatus;

    public String getStatus() {
        return mStatus;
    }

    public GatewayCapabilitiesValueInfo getCapabilitiesValueInfo() {
        return mCapabilitiesValueInfo;
    }
}
