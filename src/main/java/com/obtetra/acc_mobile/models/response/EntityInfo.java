/*
 * Gson model with an id and a name, both strings, set only through the constructor and read
 * through getters.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Entity (such as a digital output) as sent by the gateway.
 */
public class EntityInfo {
    @SerializedName("id")
    @Expose
    private String mId;
    @SerializedName("name")
    @Expose
    private String mName;

    public EntityInfo(String id, String name) {
        this.mId = id;
        this.mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
