/*
 * Gson fills the public fields from the "class" and "bound" keys, building the RectF from the
 * bound object's left, top, right and bottom members.
 */
package com.obtetra.acc_mobile.models.response;

import android.graphics.RectF;

import com.google.gson.annotations.SerializedName;

/**
 * One detection of a StreamMetaInfo line: the object class ("person", "vehicle", ...) and its
 * bounding box, with left, top, right and bottom as fractions of the image from 0 to 1.
 */
public class StreamMetaBoxInfo {

    @SerializedName("class")
    public String className;

    @SerializedName("bound")
    public RectF mBound;
}
