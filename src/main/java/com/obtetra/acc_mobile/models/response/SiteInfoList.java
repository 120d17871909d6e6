/*
 * Gson wrapper whose "sites" array becomes a list of SiteInfo; the list stays null if the key is
 * absent.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SiteInfoList {

    @SerializedName("sites")
    private ArrayList<SiteInfo> mSites;

    public ArrayList<SiteInfo> getSites() {
        return mSites;
    }
}
