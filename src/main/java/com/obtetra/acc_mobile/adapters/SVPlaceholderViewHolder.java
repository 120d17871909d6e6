/*
 * Holds the card that invites the user to add a saved view; blindView makes the whole card call
 * the given listener when tapped.
 */
package com.obtetra.acc_mobile.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SVPlaceholderViewHolder extends RecyclerView.ViewHolder {
    private View mItemView;

    public SVPlaceholderViewHolder(View itemView) {
        super(itemView);
        mItemView = itemView;
    }

    public void blindView(View.OnClickListener onItemClickListener) {
        mItemView.setOnClickListener(onItemClickListener);
    }
}
