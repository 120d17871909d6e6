package com.obtetra.acc_mobile.ui

import android.graphics.RectF
import android.widget.ImageView
import com.obtetra.libampplayer.AMPPlayerView.AMPGlSurfaceView

/**
 * Interface for a view that displays streams.
 */
interface StreamDisplayable {

    /**
     * Implementations expose both surfaces so callers can switch between the snapshot and live
     * video. playerView may be null.
     */
    var snapshotImageView: ImageView
    var playerView: AMPGlSurfaceView?

    /**
     * A method to update the rectangles of persons and vehicles from metadata
     * to be drawn.
     * @param persons list of face, head or body rectangles
     * @param vehicles list of license plate or car rectangles
     */
    fun updateBoundingBoxes(persons: ArrayList<RectF>, vehicles: ArrayList<RectF>)

    fun clearBoundingBoxes()
}
