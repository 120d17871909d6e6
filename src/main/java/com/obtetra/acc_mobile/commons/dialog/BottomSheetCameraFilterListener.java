package com.obtetra.acc_mobile.commons.dialog;

/**
 * BottomSheetCameraFilterListener is interface used for select camera filter
 */
public interface BottomSheetCameraFilterListener {
    /**
     * Callback when an item is selected in BottomSheetDialog
     */
    void onItemSelected(BottomSheetCameraFilter.CameraFilter cameraFilter);
}
