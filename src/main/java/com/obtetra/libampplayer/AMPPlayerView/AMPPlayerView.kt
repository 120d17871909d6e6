/*
 * The contract between the player and its drawing surface. The two reloadView overloads are the
 * two feeds. Frames and streams are both keyed by string, with a list of strings for drawing
 * order, while the bitmap form carries its size explicitly. updatePerspective changes the view
 * without new content.
 */
package com.obtetra.libampplayer.AMPPlayerView

import android.graphics.Bitmap
import com.obtetra.libampplayer.AMPCameraPerspective
import com.obtetra.libampplayer.AMPContainer.AMPVideoFrame
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream

/**
 * What a player draws into: decoded frames per stream in draw order, or a polled image.
 */
interface AMPPlayerView {
    fun clearView()
    fun reloadView(frames: Map<String, AMPVideoFrame>, streams: Map<String, AMPVideoStream>, drawOrders: List<String>, replaceCurrent: Boolean)
    fun reloadView(bitmap: Bitmap, width: Int, height: Int)
    fun updatePerspective(perspective: AMPCameraPerspective)
}
