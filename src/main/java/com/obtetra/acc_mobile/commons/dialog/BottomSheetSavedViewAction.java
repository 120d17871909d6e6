/*
 * Bottom sheet of actions for one saved view: rename, remove, and, when enabled, modify cameras.
 * The constructor builds the whole sheet: it shows the saved view's name and a layout icon for the
 * current screen orientation, and wires each action to tell the listener and then dismiss. The
 * remove action passes back the position given at construction, so the caller can find which item
 * to drop. Each time the sheet is shown it opens collapsed.
 */
package com.obtetra.acc_mobile.commons.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.data.objects.SavedView.SVLayout;
import com.obtetra.acc_mobile.data.objects.SavedView.SVLayoutIcon;
import com.obtetra.acc_mobile.data.objects.SavedView.SavedView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

public class BottomSheetSavedViewAction extends BottomSheetDialog {
    private BottomSheetSavedViewActionListener mListener;

    public BottomSheetSavedViewAction(Context context, SavedView savedView, int savedViewPosition,
                                      boolean isEnabled, BottomSheetSavedViewActionListener listener) {
        super(context);
        mListener = listener;
        // Inflated with no parent because the dialog supplies its own container through
        // setContentView below.
        View view = LayoutInflater.from(context).inflate(R.layout.bottomsheet_savedview_action, null);
        FrameLayout mRenameLayout  = view.findViewById(R.id.sv_action_rename);
        FrameLayout mRemoveLayout  = view.findViewById(R.id.sv_action_remove);
        FrameLayout mModifyCamerasLayout = view.findViewById(R.id.sv_action_modify_cameras);
        SVLayoutIcon mSvLayoutIcon = view.findViewById(R.id.sv_layout_icon);
        TextView mSvNameTextView = view.findViewById(R.id.sv_name);
        
        mRenameLayout.setOnClickListener( (v) -> {
            if (mListener != null) {
                mListener.onRenameClick();
            }
            this.dismiss();
        });

        // When disabled, the row is removed from the layout and given no click listener.
        if (isEnabled) {
            mModifyCamerasLayout.setVisibility(View.VISIBLE);

            mModifyCamerasLayout.setOnClickListener( (v) -> {
                if (mListener != null) {
                    mListener.onModifyCamerasClick();
                }
                this.dismiss();
            });
        } else {
            mModifyCamerasLayout.setVisibility(View.GONE);
        }

        mRemoveLayout.setOnClickListener( (v) -> {
            if (mListener != null) {
                mListener.onRemoveClick(savedViewPosition);
            }
            this.dismiss();
        });


        // Each time the dialog is shown, this finds the Material bottom sheet frame and collapses
        // it.
        this.setOnShowListener((dialog) -> {
            BottomSheetDialog dialogView = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = (FrameLayout) dialogView.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior bsb = BottomSheetBehavior.from(bottomSheet);
            bsb.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });


        mSvNameTextView.setText(savedView.getName());

        int orientationType = context.getResources().getConfiguration().orientation;
        // Any orientation other than portrait, including undefined, selects the landscape layout.
        SVLayout.Orientation orientation = (orientationType == Configuration.ORIENTATION_PORTRAIT) ? SVLayout.Orientation.PORTRAIT : SVLayout.Orientation.LANDSCAPE;
        // Draws every cell of the saved view's layout, with an empty list as the last argument.
        mSvLayoutIcon.drawIcon(savedView.getLayout(orientation), SVLayoutIcon.DISPLAY_CELL_INDEX_ALL, new ArrayList<>());

        this.setContentView(view);
    }
}
