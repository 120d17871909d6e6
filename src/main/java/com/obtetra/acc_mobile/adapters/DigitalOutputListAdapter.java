/*
 * Shows a list of entities as digital output cards, one name per row. A tap reports that row's id
 * and name to the listener given at construction.
 */
package com.obtetra.acc_mobile.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.R;
import com.obtetra.acc_mobile.models.response.EntityInfo;

import java.util.ArrayList;

public class DigitalOutputListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list passed in is held by reference, so the owner must notify the adapter after changing
     * it.
     */
    private ArrayList<EntityInfo> mData;
    private DigitalOutputViewHolder.ItemListener mItemListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_digital_output, parent, false);
        viewHolder = new DigitalOutputViewHolder(v);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String id = mData.get(position).getId();
        String data = mData.get(position).getName();
        DigitalOutputViewHolder vh = (DigitalOutputViewHolder) holder;
        // Forwards the id and name the holder reports; a null listener makes taps do nothing.
        vh.setContent(id, data, (itemID, itemData) -> {
            if (mItemListener != null) {
                mItemListener.onItemListener(itemID, itemData);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public DigitalOutputListAdapter(ArrayList<EntityInfo> data, DigitalOutputViewHolder.ItemListener mItemListener) {
        mData = data;
        this.mItemListener = mItemListener;
    }
}
