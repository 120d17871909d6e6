package com.obtetra.libampplayer.AMPStreamController

import android.graphics.Bitmap
import android.util.Size
import com.obtetra.libampplayer.AMPEntity.AMPError
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus
import com.obtetra.libampplayer.AMPEntity.AMPRotation
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream

/**
 * Events from a stream controller. The image polling controller calls only the time, image,
 * status, video starting and video error callbacks.
 */
interface StreamControllerListener {

    // region VideoStream
    /**
     * Updates when the stream time changes
     * @param time: time position of the streaming
     * @param packetBuffer: packet buffer
     * @param frameBuffer: frame buffer
     */
    fun onStreamTimeUpdate(time: Long, packetBuffer: Long, frameBuffer: Long)

    /**
     * Updates when the image stream status change
     * @param time: time position of the streaming
     * @param bitmap: the bitmap of streaming
     */
    fun onImagePollUpdating(time: Long, bitmap: Bitmap)

    /**
     * Status of all streams has been changed
     * @param status: enum of player status
     */
    fun onStreamStatusUpdate(status: AMPPlayerStatus)

    /**
     * Video stream is starting
     * @param streamId: video stream ID
     * @param rotation: rotation degree
     * @param resolution: video resolution
     */
    fun onVideoStreamStarting(streamId: String, rotation: AMPRotation, resolution: Size)

    /**
     * a video stream will start
     * @param stream: a video stream
     */
    fun onVideoStreamWillStart(stream: AMPVideoStream)

    /**
     * Video stream error
     * @param streamId: stream ID
     * @param ampError: error
     */
    fun onVideoStreamError(streamId: String, ampError: AMPError?)
    // endregion

    fun onAudioStreamWillStart(stream: AMPAudioStream)

    /**
     * Unlike the video start event, this one carries only the stream id, with no rotation or
     * resolution.
     */
    fun onAudioStreamStarting(streamId: String)

    /**
     * Unlike onVideoStreamError, the error here is non-null.
     */
    fun onAudioStreamError(streamId: String, ampError: AMPError?)

    // region Stream
    fun onShouldStartStream(stream: AMPStream, time: Long)

    fun onShouldStopStream(stream: AMPStream?)
    // endregion

    // region Tile Stream
    fun onTileStreamLoading()

    fun onTileStreamPlaying()
    // endregion
}
