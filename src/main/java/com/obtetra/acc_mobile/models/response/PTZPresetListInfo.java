/*
 * Gson model of a preset list reply: presets, each with a numeric id and a name, plus maxId and
 * minId kept as strings that have no getter.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PTZPresetListInfo {

    @SerializedName("presets")
    private ArrayList<PTZPresetInfo> presets;

    @SerializedName("maxId")
    private String maxid;

    @SerializedName("minId")
    private String minid;

    public ArrayList<PTZPresetInfo> getPresetInfos() {
        return presets;
    }

    public class PTZPresetInfo {
        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;
    }
}
