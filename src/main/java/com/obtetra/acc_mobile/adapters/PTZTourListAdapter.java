/*
 * Feeds a RecyclerView with PTZ control entries, inflating the digital output card for each row
 * and binding it through PTZOutputViewHolder. Each bound row gets its entry's id and name, and a
 * tap on it is passed on to the listener given at construction.
 */
package com.obtetra.acc_mobile.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.models.response.PTZControl;

import java.util.ArrayList;

public class PTZTourListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<PTZControl> mData;
    private PTZOutputViewHolder.ItemListener mItemListener;

    public PTZTourListAdapter(ArrayList<PTZControl> dataSet, PTZOutputViewHolder.ItemListener itemListener) {
        mData = dataSet;
        mItemListener = itemListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PTZOutputViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_digital_output, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // getId is parsed as a decimal integer, so an id string that is not a whole number makes
        // Integer.valueOf throw NumberFormatException during binding.
        final int id = Integer.valueOf(mData.get(position).getId());
        final String name = mData.get(position).getName();
        ((PTZOutputViewHolder) holder).setContent(id, name, (itemId, itemName) -> {
            //Forward the tapped item to the item listener
            if (this.mItemListener != null) {
                // The id and name captured for this position are forwarded, not the values the
                // holder hands back to the lambda.
                this.mItemListener.onItemListener(id, name);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.mData.size();
    }
}
