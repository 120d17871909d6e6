package com.obtetra.libampplayer.AMPPlayerCore

import com.obtetra.libampplayer.AMPEntity.AMPOption
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream
import com.obtetra.libampplayer.AMPPlayerView.AMPPlayerView

/**
 * Base class for Player Interface
 */
interface AMPPlayerBase {

    /**
     * Variable used to define player status
     */
    var status: AMPPlayerStatus

    /**
     * Variable used to define timestamp
     */
    var timestamp: Long


    /**
     * Variable used to define elapsed time
     */
    var elapsed: Long

    /**
     * Variable used to define the draw order of streams
     */
    var drawOrder: ArrayList<String>

    /**
     *  Variable used to call back to the upper layer
     */
    var coreListener: AMPPlayerCore.AMPPlayerCoreListener?

    /**
     * Add a video stream
     */
    fun addVideoStream(stream: AMPVideoStream, timestamp: Long?)

    /**
     * Add a audio stream
     */
    fun addAudioStream(stream: AMPAudioStream, timestamp: Long?)

    /**
     * Set the display container for live video and playback video streams
     */
    fun setPlayerView(view: AMPPlayerView)

    /**
     * Start playing the video stream in the specified ID
     * @param id the ID of the video stream
     * @param startTime start position
     * @param duration play time length
     */
    fun play(id: String, startTime: Long? = null, duration: Long? = null)

    /**
     * Start playing the video stream in the specified option
     * @param option the option of the video stream
     */
    fun playAll(option: AMPOption)

    /**
     * Open the video stream in the specified ID
     * @param id the ID of the video stream
     */
    fun open(id: String)

    /**
     * Open the video stream in the specified option
     * @param option the option of the video stream
     */
    fun openAll(option: AMPOption)

    /**
     * Stop playing the video stream in the specified ID
     * @param id the ID of the video stream
     */
    fun stop(id: String)

    /**
     * Stop playing all video stream
     */
    fun stopAll(option: AMPOption)

    /**
     * Remove the video stream
     * @param id the ID of the video stream
     */
    fun removeStream(id: String)

    /**
     * Remove all video streams
     */
    fun removeAllStreams()

    /**
     * Suspend playing all video stream
     */
    fun pause()

    /**
     * Resume playing all video stream
     */
    fun resume()

    /**
     * Get stream info
     */
    fun getStreamInfo(id: String): AMPStream?

    /**
     * Freed memory used to release the player object
     */
    fun clean()
}
