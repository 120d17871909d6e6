/*
 * Implements StreamController with no behaviour. The size, density and fish-eye fields start at
 * zero or false and are only stored when set, and every method body is empty, so view updates,
 * stream setup, listener registration and cleanup do nothing. The player and stream provider are
 * kept as properties, but no method here reads them.
 */
package com.obtetra.libampplayer.AMPStreamController

import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.util.Size
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream
import com.obtetra.libampplayer.AMPPlayer
import com.obtetra.libampplayer.AMPStreamProvider.StreamProvider

class StreamControllerBase(val player: AMPPlayer, val streamProvider: StreamProvider): StreamController {
    override var screenSize: Point = Point(0, 0)
    override var screenDensity: Float = 0f
    override var fullResolution: Size = Size(0,0)
    override var scaledVideoSize: PointF = PointF(0f,0f)
    override var isFishEye: Boolean = false

    override fun onViewMatrixUpdated(
        scale: Float,
        contentRect: RectF,
        contentOffset: PointF,
        playerTime: Long?,
        shouldPlayAudio: Boolean) {

    }

    override fun clean() {

    }

    override fun setListener(listener: StreamControllerListener) {
    }

    override fun setupStreams(
        videoTracks: MutableList<AMPVideoStream>,
        audioTracks: MutableList<AMPAudioStream>,
        resolution: Size
    ) {
    }
}
