/*
 * Gson model of one link with id, source, target and type strings; the TYPE_ constants name known
 * type values, such as AUDIO_OUTPUT.
 */
package com.obtetra.acc_mobile.models.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LinkInfo{
    public static final String TYPE_AUDIO_INPUT = "AUDIO_INPUT";
    public static final String TYPE_AUDIO_OUTPUT = "AUDIO_OUTPUT";
    /**
     * The constant is named VIDEO_ANALYTIC, but the string it matches is ANALYTIC_CHANNEL.
     */
    public static final String TYPE_VIDEO_ANALYTIC = "ANALYTIC_CHANNEL";
    public static final String TYPE_DIGITAL_INPUT = "DIGITAL_INPUT";
    public static final String TYPE_DIGITAL_OUTPUT = "DIGITAL_OUTPUT";
    /**
     * Fields are package-private, so classes in this package can read them without the getters.
     */
    @SerializedName("id")
    @Expose
    String mId;

    @SerializedName("source")
    @Expose
    String mSource;

    @SerializedName("target")
    @Expose
    String mTarget;

    @SerializedName("type")
    @Expose
    String mType;

    public String getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }

    public String getSource() {
        return mSource;
    }

    public String getTarget() {
        return mTarget;
    }
}
