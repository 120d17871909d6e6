/*
 * Gson model of a site login reply: the session, the external user id and the domain id, each null
 * when the JSON leaves it out.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.SerializedName;

public class SiteLoginInfo {

    @SerializedName("session")
    private String mSession;


    @SerializedName("externalUserId")
    private String mUserId;

    @SerializedName("domainId")
    private String mDomainId;

    public String getmSession() {
        return mSession;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getDomainId() {
        return mDomainId;
    }

}
