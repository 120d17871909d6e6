package com.obtetra.libampplayer.AMPStreamController

import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.util.Size
import com.obtetra.libampplayer.AMPEntity.AMPError
import com.obtetra.libampplayer.AMPEntity.AMPPlayerNetworkWorkerStatus
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream
import com.obtetra.libampplayer.AMPPlayerCore.AMPPlayerBase
import com.obtetra.libampplayer.AMPPlayerCore.AMPPlayerCore
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.ImageOutput
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.ImageOutputBitmap
import com.obtetra.libampplayer.AMPUtil
import java.util.concurrent.ConcurrentHashMap

/**
 * Plays one polled-image stream. It registers itself as the player's core listener and forwards
 * player events to the StreamControllerListener.
 */
internal class StreamControllerImagePolling(
    var player: AMPPlayerBase,
    var cameraGid: String,
    var session: String,
    override var screenSize: Point,
    var streamQuality: Int
): StreamController, AMPPlayerCore.AMPPlayerCoreListener {
    // region variables

    companion object {
        /**
         * The controller keeps one background stream, always stored under this id. Stream starts
         * are reported under this id too.
         */
        private const val STREAM_ID_DEFAULT = "1"
        private val RESOLUTION_DEFAULT = Size(400, 400)
        private val VIDEO_SIZE_DEFAULT = PointF(400f, 400f)
    }
    override var screenDensity: Float = 0f
    /**
     * Stays 400x400 until the first bitmap arrives and updateImage replaces it with the real
     * bitmap size.
     */
    override var fullResolution: Size = RESOLUTION_DEFAULT
    override var scaledVideoSize: PointF = VIDEO_SIZE_DEFAULT
    override var isFishEye: Boolean = false

    // Background streams by stream id
    private val backgroundStreams: MutableMap<String, AMPVideoStream> = ConcurrentHashMap()

    // The listener for all events. it will be set at setListener function call
    private var listener: StreamControllerListener? = null

    /**
     * Passed to player.play. It is 0 until setStreamDuration is called.
     */
    private var duration: Long = 0
    // endregion

    // region life cycle
    init {
        // Registered at construction so player callbacks reach this controller before any playback
        // starts.
        this.player.coreListener = this

    }

    fun setStreamDuration(streamDuration: Long) {
        this.duration = streamDuration
    }
    // endregion

    // region override functions from StreamController
    override fun onViewMatrixUpdated(
        scale: Float,
        contentRect: RectF,
        contentOffset: PointF,
        playerTime: Long?,
        shouldStartAudio: Boolean
    ) {
        // While the player is PLAYING, view updates do nothing, so the stream is not added or
        // restarted again.
        if (player.status != AMPPlayerStatus.PLAYING) {
            val stream = getBackgroundStream(scale, contentRect, contentOffset)
            // The stream is added before play so that the id passed to play is already known to
            // the player.
            player.addVideoStream(stream, 0)
            player.play(stream.id, playerTime, duration)
        }
    }

    override fun setupStreams(
        videoTracks: MutableList<AMPVideoStream>,
        audioTracks: MutableList<AMPAudioStream>,
        resolution: Size
    ) {
        // Drops the stream built by any earlier setup before building a new one.
        backgroundStreams.clear()
        // A nonzero quality requests the full screen size. Zero requests a third of it, with
        // integer division: 1080x1920 becomes 360x640.
        val streamResolution = if (streamQuality != 0) {
            Size(screenSize.x, screenSize.y)
        } else {
            Size(screenSize.x/3, screenSize.y/3)
        }
        val stream = AMPUtil.getImagePollingBgStream(
            STREAM_ID_DEFAULT, cameraGid, session, streamResolution)
        backgroundStreams[STREAM_ID_DEFAULT] = stream
    }

    /**
     * Set up the listener to respond to the events
     */
    override fun setListener(listener: StreamControllerListener) {
        this.listener = listener
    }

    /**
     * Clears the listener and cleans up the player
     */
    override fun clean() {
        // The listener is cleared first, so no callback raised while the player cleans up reaches
        // the old listener.
        this.listener = null
        this.player.clean()
    }

    // endregion

    // region private functions

    /**
     * get StreamId and its information based on the current view parameters for traditional streaming
     * @param scale
     * @param contentRect
     * @param contentOffset
     */
    private fun getBackgroundStream(scale: Float, contentRect: RectF, contentOffset: PointF): AMPVideoStream {
        var stream = backgroundStreams[STREAM_ID_DEFAULT]
        // setupStreams must run before the first view update; without it the map is empty and this
        // throws NullPointerException.
        return stream!!
    }

    // endregion

    // region callback functions from AMPPlayerCoreListener
    override fun updateGeneral(status: AMPPlayerStatus) {
        listener?.onStreamStatusUpdate(status)
    }

    override fun updateStream(
        stream: AMPStream,
        status: AMPPlayerNetworkWorkerStatus,
        error: AMPError?
    ) {
        // Only STREAMING and ERROR are forwarded; every other worker status is dropped.
        when(status) {
            AMPPlayerNetworkWorkerStatus.STREAMING -> {
                listener?.onVideoStreamStarting(STREAM_ID_DEFAULT, stream.rotation, stream.resolution)
            }
            AMPPlayerNetworkWorkerStatus.ERROR -> {
                listener?.onVideoStreamError(stream.id, error)
            }
            else -> {}
        }
    }

    /**
     * It will be called from AMPPlayerCore to let the stream controller to pass the timeline value
     */
    override fun update(timestamp: Long, packetBuffer: Long, frameBuffer: Long) {
        listener?.onStreamTimeUpdate(timestamp, packetBuffer, frameBuffer)
    }

    /**
     * Receives a polled image and forwards its bitmap to the listener
     */
    override fun updateImage(timestamp: Long, stream: AMPStream, imageOutput: ImageOutput) {
        // Only bitmap outputs are forwarded. fullResolution is updated before the listener call,
        // so the listener sees the new size.
        if (imageOutput is ImageOutputBitmap) {
            fullResolution = Size(imageOutput.bitmap.width, imageOutput.bitmap.height)
            listener?.onImagePollUpdating(timestamp, imageOutput.bitmap)
        }

    }

    // endregion
}
