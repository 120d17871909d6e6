/*
 * Holds a saved-view stream tile's video panel and its selection marker, both found once when the
 * holder is created.
 */
package com.obtetra.acc_mobile.adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.ui.SavedViewStreamPanel

class SVStreamViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    val streamView: SavedViewStreamPanel = itemView.findViewById(R.id.sv_tile_videoview)
    val selectedState = itemView.findViewById<View>(R.id.sv_stream_selected_state)
}
