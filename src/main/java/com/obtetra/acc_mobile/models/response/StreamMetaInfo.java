/*
 * Gson model of one stream metadata frame, holding the type, timestamp string, rotation and
 * detection boxes. Two frames count as equal when their timestamp strings match, ignoring case.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class StreamMetaInfo {

    @SerializedName("type")
    public String type;

    @SerializedName("timestamp")
    public String time;

    /**
     * Has no SerializedName, so Gson maps it by its field name and leaves it 0 when the JSON lacks
     * it.
     */
    public long timeLong;

    @SerializedName("rotate")
    public int rotate;

    @SerializedName("detections")
    public ArrayList<StreamMetaBoxInfo> boxes;

    public ArrayList<StreamMetaBoxInfo> getBoxes() {
        return this.boxes;
    }

    public String getTimeStamp() {
        return this.time;
    }

    @Override
    public boolean equals(Object otherObj) {
        StreamMetaInfo info = (StreamMetaInfo) otherObj;
        return time.equalsIgnoreCase(info.time);
    }
}
