/*
 * Parent row holder for an expandable recycler list; adds nothing to the library base class.
 */
package com.obtetra.acc_mobile.adapters;

import android.view.View;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;

public class CameraParentViewHolder extends ParentViewHolder {

    public CameraParentViewHolder(View itemView) {
        super(itemView);
    }
}
