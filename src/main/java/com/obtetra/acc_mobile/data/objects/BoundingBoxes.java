/*
 * Splits a list of detection boxes into vehicle and person RectF lists. The constructor rotates
 * each box by 90, 180 or 270 degrees, or leaves it as it is. Rotation mirrors coordinates as 1
 * minus the value, so bounds are treated as normalised to the 0..1 range. The getters return the
 * lists built in the constructor.
 */
package com.obtetra.acc_mobile.data.objects;

import android.graphics.RectF;

import com.obtetra.acc_mobile.models.response.StreamMetaBoxInfo;

import java.util.ArrayList;

/**
 * post-process bounding boxes with rotation and filter them according to class type (i.e. vehicle and person)
 */
public class BoundingBoxes {
    private static final String CLASS_TYPE_PERSON = "person";
    private static final String CLASS_TYPE_VEHICLE = "vehicle";
    private static final String CLASS_TYPE_UNKNOWN = "unknown";
    private static final float DEFAULT_POINT = 0.0f;
    private static final int BOX_ROTATION_90 = 90;
    private static final int BOX_ROTATION_180 = 180;
    private static final int BOX_ROTATION_270 = 270;
    private ArrayList<RectF> mBoxesVehicle = new ArrayList<RectF>();
    private ArrayList<RectF> mBoxesPerson = new ArrayList<RectF>();

    public BoundingBoxes(final ArrayList<StreamMetaBoxInfo> streamMetaBoxInfo, final int boxRotation) {

        for (StreamMetaBoxInfo boxInfo : streamMetaBoxInfo) {
            // A null class name becomes "unknown", which matches neither category. Such boxes are
            // dropped, as is any class other than vehicle or person.
            String objectClass = (boxInfo.className != null) ? boxInfo.className : CLASS_TYPE_UNKNOWN;

            // A missing bound produces a zero-size box at the origin instead of skipping the
            // entry.
            float left = (boxInfo.mBound == null) ? DEFAULT_POINT : boxInfo.mBound.left;
            float top = (boxInfo.mBound == null) ? DEFAULT_POINT : boxInfo.mBound.top;
            float right = (boxInfo.mBound == null) ? DEFAULT_POINT : boxInfo.mBound.right;
            float bottom = (boxInfo.mBound == null) ? DEFAULT_POINT : boxInfo.mBound.bottom;

            if (CLASS_TYPE_VEHICLE.equalsIgnoreCase(objectClass)) {
                mBoxesVehicle.add(configureBoxWithRotation(left, top, right, bottom, boxRotation));
            } else if (CLASS_TYPE_PERSON.equalsIgnoreCase(objectClass)) {
                mBoxesPerson.add(configureBoxWithRotation(left, top, right, bottom, boxRotation));
            }
        }
    }

    /**
     * For example, at 90 degrees, left 0.1, top 0.2, right 0.3 and bottom 0.5 become (0.5, 0.1,
     * 0.8, 0.3), swapping width and height. Any other rotation value, such as 0, 360 or a negative
     * value, leaves the box unchanged.
     */
    private RectF configureBoxWithRotation(float left, float top, float right, float bottom, int boxRotation) {
        RectF boundingBox;

        switch (boxRotation) {
            case BOX_ROTATION_90:
                boundingBox = new RectF(1 - bottom, left, 1 - top, right);
                break;
            case BOX_ROTATION_180:
                boundingBox = new RectF(1 - right, 1 - bottom, 1 - left, 1 - top);
                break;
            case BOX_ROTATION_270:
                boundingBox = new RectF(top, 1 - right, bottom, 1 - left);
                break;
            default:
                boundingBox = new RectF(left, top, right, bottom);
        }

        return boundingBox;
    }

    /**
     * Returns the internal list itself, so changes made by callers alter this object's contents.
     */
    public ArrayList<RectF> getBoxesTypePerson() {
        return mBoxesPerson;
    }

    public ArrayList<RectF> getBoxesTypeVehicle() {
        return mBoxesVehicle;
    }
}
