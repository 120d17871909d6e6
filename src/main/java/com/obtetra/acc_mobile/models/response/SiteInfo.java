/*
 * Gson fills the site's id, name and reachability from the JSON keys "id", "name" and "reachable";
 * @Expose also lets a Gson built with excludeFieldsWithoutExposeAnnotation read them.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Site as sent by the gateway.
 */
public class SiteInfo {
    @SerializedName("id")
    @Expose
    private String mId;
    @SerializedName("name")
    @Expose
    private String mName;
    @SerializedName("reachable")
    @Expose
    private boolean isReachable;

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public boolean isReachable() {
        return isReachable;
    }
}
