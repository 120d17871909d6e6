/*
 * Holds one PTZ row. setContent shows the name and stores the integer id, name and listener, and a
 * tap anywhere on the row passes them to that listener.
 */
package com.obtetra.acc_mobile.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.R;

public class PTZOutputViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface ItemListener {
        void onItemListener(int dataID, String dataName);
    }

    private TextView mContent;

    private ItemListener mListener;
    private int mId;
    private String mName;

    public PTZOutputViewHolder(View itemView) {
        super(itemView);
        mContent = itemView.findViewById(R.id.content);
        // The click is registered once; each rebind replaces the stored id, name and listener, so
        // a recycled row reports its current item.
        itemView.setOnClickListener(this);
    }

    public void setContent(int id, String name, ItemListener listener) {
        mContent.setText(name);

        mId = id;
        mName = name;
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Taps before setContent has run are ignored.
        if (mListener != null) {
            mListener.onItemListener(mId, mName);
        }
    }

}
