/*
 * Lists PTZ presets using the digital output card layout. A tap on a row reports that preset's id
 * and name to the listener given at construction; the data list is held by reference.
 */
package com.obtetra.acc_mobile.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.models.response.PTZControl;

import java.util.ArrayList;

public class PTZPresetListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<PTZControl> mData;
    private PTZOutputViewHolder.ItemListener mItemListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_digital_output, parent, false);
        viewHolder = new PTZOutputViewHolder(v);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int id = mData.get(position).getId();
        final String data = mData.get(position).getName();
        PTZOutputViewHolder vh = (PTZOutputViewHolder) holder;
        // Ignores the values the holder passes and reports the id and name captured at bind time,
        // which are the same values given to setContent.
        vh.setContent(id, data, (itemID, itemData) -> {
            if (mItemListener != null) {
                mItemListener.onItemListener(id, data);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public PTZPresetListAdapter(ArrayList<PTZControl> data, PTZOutputViewHolder.ItemListener mItemListener) {
        mData = data;
        this.mItemListener = mItemListener;
    }
}
