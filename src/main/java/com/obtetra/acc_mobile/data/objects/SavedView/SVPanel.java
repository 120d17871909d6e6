/*
 * Pairs a panel id with the Camera shown in it; compareTo orders panels by ascending id, the order
 * SavedView sorts them into before rotating the displayed panel.
 */
package com.obtetra.acc_mobile.data.objects.SavedView;

import com.obtetra.acc_mobile.data.objects.Camera;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SVPanel implements Comparable<SVPanel>{

    @Expose
    @SerializedName("id")
    private int mId;

    @Expose
    @SerializedName("camera")
    private Camera mCamera;

    public SVPanel(int id, Camera camera){
        mId = id;
        mCamera = camera;
    }

    public int getId(){
        return mId;
    }

    /**
     * Changing the id moves the panel within SavedView's sorted order the next time it sorts.
     */
    public void setId(int id){
        mId = id;
    }

    public Camera getCamera(){
        return mCamera;
    }

    public void setCamera(Camera camera){
        mCamera = camera;
    }

    @Override
    public int compareTo(SVPanel o) {
        if (mId > o.getId()){
            return 1;
        } else if (mId < o.getId()){
            return -1;
        } else {
            return 0;
        }
    }
}
