/*
 * Holds one output row. setContent shows the name and stores the id, name and listener, and a tap
 * anywhere on the row passes the stored id and name to that listener.
 */
package com.obtetra.acc_mobile.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetra.acc_mobile.R;

public class DigitalOutputViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView mContent;
    private ItemListener mListener;
    private String mId;
    private String mName;

    public interface ItemListener {
        void onItemListener(String dataID, String dataName);
    }

    public DigitalOutputViewHolder(View itemView) {
        super(itemView);
        mContent = itemView.findViewById(R.id.content);
        // The click is registered once at creation; rebinding only swaps the stored values, so a
        // recycled row reports its current item.
        itemView.setOnClickListener(this);
    }

    public void setContent(String id, String name, ItemListener listener) {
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
