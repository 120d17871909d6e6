/*
 * Bottom sheet that lets the user pick one of three camera filters: name, location or site.
 * setContentView finds the three checkbox buttons and their rows before handing the view to the
 * dialog, so it must be called before show(filter), which marks the current filter. Tapping a row
 * marks only that filter and reports it to the listener without dismissing the sheet. Each time
 * the sheet is shown it opens in the collapsed state.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.obtetra.acc_mobile.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class BottomSheetCameraFilter extends BottomSheetDialog {
    private BottomSheetCameraFilterListener mListener;
    private FrameLayout mBottonSheet;

    private ImageButton mFilterCamera;
    private ImageButton mFilterLocation;
    private ImageButton mFilterSite;

    public enum CameraFilter {
        CAMERA_NAME,
        LOCATION_NAME,
        SITE_NAME
    }

    /**
     * The listener is called without a null check, so it must be non-null before any row is
     * tapped.
     */
    public BottomSheetCameraFilter(Context context,  BottomSheetCameraFilterListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    public void setContentView(View view) {
        mFilterCamera = view.findViewById(R.id.checkbox_filter_camera);
        mFilterLocation = view.findViewById(R.id.checkbox_filter_location);
        mFilterSite = view.findViewById(R.id.checkbox_filter_site);
        View cameraNameFilter = view.findViewById(R.id.camera_name_filter);
        View siteNameFilter = view.findViewById(R.id.site_name_filter);
        View locationNameFilter = view.findViewById(R.id.location_name_filter);

        // Selection is updated before the listener is told, so the sheet already shows the new
        // choice when the callback runs.
        cameraNameFilter.setOnClickListener((v) -> {
            setCheck(CameraFilter.CAMERA_NAME);
            mListener.onItemSelected(CameraFilter.CAMERA_NAME);
        });
        siteNameFilter.setOnClickListener((v) -> {
            setCheck(CameraFilter.SITE_NAME);
            mListener.onItemSelected(CameraFilter.SITE_NAME);
        });
        locationNameFilter.setOnClickListener((v) -> {
            setCheck(CameraFilter.LOCATION_NAME);
            mListener.onItemSelected(CameraFilter.LOCATION_NAME);
        });

        // Each time the dialog is shown, this finds the Material bottom sheet frame and collapses
        // it.
        this.setOnShowListener((dialog) -> {
            BottomSheetDialog dialogView = (BottomSheetDialog) dialog;
            mBottonSheet = (FrameLayout) dialogView.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior bsb = BottomSheetBehavior.from(mBottonSheet);
            bsb.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });

        // Calling super last keeps the dialog's own content handling after the fields above are
        // set.
        super.setContentView(view);
    }

    /**
     * show BottomSheetDialog
     */
    public void show(CameraFilter dialogFilter) {
        setCheck(dialogFilter);
        super.show();
    }

    /**
     * Leaves exactly one of the three buttons selected; each enum value has its own case.
     */
    private void setCheck(CameraFilter dialogFilter) {
        switch (dialogFilter) {
            case CAMERA_NAME:
                mFilterCamera.setSelected(true);
                mFilterLocation.setSelected(false);
                mFilterSite.setSelected(false);
                break;
            case LOCATION_NAME:
                mFilterCamera.setSelected(false);
                mFilterLocation.setSelected(true);
                mFilterSite.setSelected(false);
                break;
            case SITE_NAME:
                mFilterCamera.setSelected(false);
                mFilterLocation.setSelected(false);
                mFilterSite.setSelected(true);
                break;
            default:
                mFilterCamera.setSelected(true);
                mFilterLocation.setSelected(false);
                mFilterSite.setSelected(false);
                break;
        }
    }

}
