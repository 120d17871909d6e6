/*
 * Gson model of one alarm: identity, state, priority, timestamps, recording durations, and the
 * cameras and digital outputs linked to it. Every field carries @Expose, so it is still read when
 * Gson is set to use exposed fields only. Timestamps and durations stay as the raw strings
 * received; nothing here parses them.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AlarmInfo {

    @SerializedName("id")
    @Expose
    private String mId;
    @SerializedName("name")
    @Expose
    private String mName;
    @SerializedName("state")
    @Expose
    private String mState;
    /**
     * Primitive fields fall back to false or 0 when their JSON key is absent, so a missing value
     * looks the same as an explicit false or zero.
     */
    @SerializedName("isAssignedToCurrentUser")
    @Expose
    private boolean mIsAssignedToCurrentUser;
    @SerializedName("timeOfLastStateChange")
    @Expose
    private String mTimeOfLastStateChange;
    @SerializedName("type")
    @Expose
    private String mType;
    /**
     * May be null when the JSON has no associatedCameras key; unlike getDigitalOutputsToActivate,
     * its getter returns the field as it is.
     */
    @SerializedName("associatedCameras")
    @Expose
    private ArrayList<String> mAssociateCameras;
    @SerializedName("priority")
    @Expose
    private int mPriority;
    @SerializedName("isNoteRequired")
    @Expose
    private boolean mIsNoteRequired;
    @SerializedName("missedTriggers")
    @Expose
    private int mMissedTriggers;
    @SerializedName("timeOfMostRecentAcknowledgement")
    @Expose
    private String mTimeOfMostRecentAcknowledgement;
    @SerializedName("timeOfMostRecentActivation")
    @Expose
    private String mTimeOfMostRecentActivation;
    @SerializedName("timeOfMostRecentPurge")
    @Expose
    private String mTimeOfMostRecentPurge;
    @SerializedName("durationOfPreRecording")
    @Expose
    private String mDurationOfPreRecording;
    @SerializedName("durationOfPostRecording")
    @Expose
    private String mDurationOfPostRecording;
    @SerializedName("digitalOutputsToActivate")
    @Expose
    private ArrayList<String> mDigitalOutputsToActivate;

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getState() {
        return mState;
    }

    public boolean isAssignedToCurrentUser() {
        return mIsAssignedToCurrentUser;
    }

    public String getTimeOfLastStateChange() {
        return mTimeOfLastStateChange;
    }

    public String getType() {
        return mType;
    }

    public ArrayList<String> getAssociateCameras() {
        return mAssociateCameras;
    }

    public int getPriority() {
        return mPriority;
    }

    public boolean isNoteRequired() {
        return mIsNoteRequired;
    }

    public int getMissedTriggers() {
        return mMissedTriggers;
    }

    public String getMostRecentAck() {
        return mTimeOfMostRecentAcknowledgement;
    }

    public String getMostRecentActivation() {
        return mTimeOfMostRecentActivation;
    }

    public String getTimeOfMostRecentPurge() {
        return mTimeOfMostRecentPurge;
    }

    public String getDurationOfPreRecording() {
        return mDurationOfPreRecording;
    }

    public String getDurationOfPostRecording() {
        return mDurationOfPostRecording;
    }

    public ArrayList<String> getDigitalOutputsToActivate() {
        // A missing or null list yields a fresh empty list, so callers can iterate without a null
        // check; adding to that empty list does not change this object.
        return (mDigitalOutputsToActivate == null) ? new ArrayList<>() : mDigitalOutputsToActivate;
    }
}
