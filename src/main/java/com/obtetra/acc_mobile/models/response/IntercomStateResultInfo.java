/*
 * Gson model whose only content is the state string, read straight from the public field.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.SerializedName;

public class IntercomStateResultInfo {
    @SerializedName("state")
    public String state;
}
