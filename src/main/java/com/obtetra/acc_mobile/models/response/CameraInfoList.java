/*
 * Gson wrapper for the cameras array; getmCameras returns the parsed list, or null when the key is
 * missing, and toString prints each camera through CameraInfo.toString.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CameraInfoList {
    @SerializedName("cameras")
    private ArrayList<CameraInfo> mCameras;

    public ArrayList<CameraInfo> getmCameras() {
        return mCameras;
    }

    @Override
    public String toString() {
        return "CameraInfoList{" +
                "mCameras=" + mCameras +
                '}';
    }
}
