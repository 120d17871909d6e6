/*
 * Holds a camera's PTZ data as parsed by Gson: the lock session id, the preset, tour and pattern
 * lists, and the capability names. The getters return the lists as parsed, so a list is null when
 * the response leaves it out.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PTZInfo {

    @SerializedName("lockSessionId")
    private String mLockSession;

    @SerializedName("presets")
    private ArrayList<PTZControl> mPresets;

    @SerializedName("tours")
    private ArrayList<PTZControl> mTours;

    @SerializedName("patterns")
    private  ArrayList<PTZControl> mPatterns;

    @Expose
    @SerializedName("capabilities")
    private ArrayList<String> mCapabilities;

    public ArrayList<String> getCapabilities() {
        return mCapabilities;
    }

    public ArrayList<PTZControl> getPresets() {
        return mPresets;
    }

    public ArrayList<PTZControl> getTours() {
        return mTours;
    }

    public ArrayList<PTZControl> getPatterns() {
        return mPatterns;
    }

    /**
     * Locked means the session id is non-null and non-empty, so both null and "" count as
     * unlocked.
     */
    public boolean isPTZLocked() {
        return mLockSession != null && mLockSession.length() != 0;
    }

    /**
     * Null is mapped to "", which is the same value that isPTZLocked treats as unlocked.
     */
    public String getPTZLockSession() {
        return mLockSession == null ? "" : mLockSession;
    }
}
