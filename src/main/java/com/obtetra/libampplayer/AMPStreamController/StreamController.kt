package com.obtetra.libampplayer.AMPStreamController

import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.util.Size
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream

/**
 * Drives playback from view changes and reports events to a StreamControllerListener.
 */
interface StreamController {

    var screenSize: Point
    var screenDensity: Float
    var fullResolution: Size
    var scaledVideoSize: PointF
    var isFishEye: Boolean

    /**
     * Called when zoom, visible content or offset change; playerTime may be null.
     */
    fun onViewMatrixUpdated(scale: Float, contentRect: RectF, contentOffset: PointF, playerTime: Long?, shouldStartAudio: Boolean)

    /**
     * Releases listener and player resources; the controller is not reused after this.
     */
    fun clean()

    // This setup calls gets all the information about the stream. Either to play the stream (Time
    // line) or to retrieve an image (Image polling)
    fun setupStreams(videoTracks: MutableList<AMPVideoStream>, audioTracks: MutableList<AMPAudioStream>, resolution: Size)

    // Set up the listener to respond to the events
    fun setListener(listener: StreamControllerListener)
}
