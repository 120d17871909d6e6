/*
 * Pairs a camera list with a saved view list as one search result; the getters return the same
 * list references the constructor received.
 */
package com.obtetra.acc_mobile.data;

import com.obtetra.acc_mobile.data.objects.Camera;
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView;

import java.util.ArrayList;

public class CameraListSearchResult {

    private ArrayList<Camera> mCameras;
    private ArrayList<SavedView> mSavedViews;

    public CameraListSearchResult(ArrayList<Camera> cameras, ArrayList<SavedView> savedViews) {
        mCameras = cameras;
        mSavedViews = savedViews;
    }

    public ArrayList<Camera> getmCameras() {
        return mCameras;
    }

    public ArrayList<SavedView> getmSavedViews() {
        return mSavedViews;
    }

}
