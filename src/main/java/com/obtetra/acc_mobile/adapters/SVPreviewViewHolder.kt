/*
 * Holds the views of a saved-view preview tile and switches its image between a fitted snapshot
 * and a centred missing-image icon; the caller shows and hides the loading indicator separately.
 */
package com.obtetra.acc_mobile.adapters

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.obtetra.acc_mobile.R

class SVPreviewViewHolder(
    itemView: View
): RecyclerView.ViewHolder(itemView) {

    val previewImage: ImageView = itemView.findViewById(R.id.image_preview)
    val loadingView: ProgressBar = itemView.findViewById(R.id.image_preview_loading_view)
    val selected_state: View = itemView.findViewById(R.id.sv_preview_selected_state)

    fun displaySnapshot(bitmap: Bitmap) {
        previewImage.scaleType = ImageView.ScaleType.FIT_CENTER
        previewImage.setImageBitmap(bitmap)
    }

    /**
     * CENTER_INSIDE only scales the icon down, never up, so the icon is not stretched the way
     * FIT_CENTER stretches snapshots.
     */
    fun displaySnapshotError() {
        previewImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
        previewImage.setImageResource(R.drawable.ic_missing_image)
    }

    fun showLoading() {
        loadingView.visibility = View.VISIBLE
    }

    fun hideLoading() {
        // INVISIBLE keeps the indicator's layout space.
        loadingView.visibility = View.INVISIBLE
    }

}
