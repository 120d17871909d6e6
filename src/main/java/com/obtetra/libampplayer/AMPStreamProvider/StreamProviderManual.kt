/*
 * Provides a fixed pair of full-frame video streams built from a session and a camera id, with no
 * audio and no manifest. Both streams are created at construction and point at the REST media
 * endpoint with low and high quality. The reported resolution is the given videoSize, every timing
 * value is 0, and image polling is never requested.
 */
package com.obtetra.libampplayer.AMPStreamProvider

import android.util.Size
import android.util.SizeF
import com.obtetra.libampplayer.AMPEntity.AMPROI
import com.obtetra.libampplayer.AMPEntity.AMPRotation
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream
import com.obtetra.libampplayer.AMPUtil

class StreamProviderManual(val videoSize: Size, val session:String, val cameraId:String) : StreamProvider {

    /**
     * Holds the two video streams under ids "2" and "3"; audioTracks is never filled here.
     */
    var videoTracks = HashMap<String, AMPVideoStream>()
    var audioTracks = HashMap<String, AMPAudioStream>()

    init {
        configVideoAudioStream(session, cameraId)
    }

    override fun getVideoStreams(): List<AMPVideoStream> {
        return videoTracks.values.toList()
    }

    override fun getAudioStreams(): List<AMPAudioStream> {
        return audioTracks.values.toList()
    }

    override fun getVideoStream(id: String): AMPVideoStream? {
        return videoTracks[id]
    }

    override fun getAudioStream(id: String): AMPAudioStream? {
        return audioTracks[id]
    }

    override fun getMaxResolution(): Size {
        // Returns the size passed in, not one derived from the streams.
        return videoSize
    }

    override fun getStartTime(): Long? {
        return 0
    }

    override fun getEndtime(): Long? {
        return 0
    }

    override fun getDuration(): Long? {
        return 0
    }

    override fun isVideoDimenSupportedByDevice(): Boolean {
        // Both streams added at construction are background streams, so this is true unless
        // videoTracks is replaced.
        val backgroundStreamFilter=videoTracks.filter { i -> i.value.isBackgroundStream }
        return backgroundStreamFilter.isNotEmpty()
    }

    override fun shouldFallbackToImagePolling(): Boolean {
        return false
    }

    // Configures the low and high quality REST media video streams.
    private fun configVideoAudioStream(session: String, cameraId: String) {
        // The low stream is half the size in each dimension, e.g. a 1920x1080 videoSize gives
        // 960x540, and its ROI has the same half size.
        val backgroundVideoStream = AMPVideoStream("3",
                "/mt/api/rest/v1/media?session=${session}&cameraId=${cameraId}&frames=fill&quality=low",
                rotation = AMPRotation.R0,
                streamResolution = Size(videoSize.width / 2, videoSize.height / 2),
                relativeStreamVertex = AMPUtil.fullVertex(),
                roi = AMPROI(SizeF(videoSize.width / 2f, videoSize.height / 2f)),
                isBackgroundStream = true)

        // The high stream uses the full videoSize, but its ROI is still built at half size, the
        // same as the low stream's.
        val videoStream = AMPVideoStream("2",
                "/mt/api/rest/v1/media?session=${session}&cameraId=${cameraId}&frames=fill&quality=high",
                rotation = AMPRotation.R0,
                streamResolution = videoSize,
                relativeStreamVertex = AMPUtil.fullVertex(),
                roi = AMPROI(SizeF(videoSize.width / 2f, videoSize.height / 2f)),
                isBackgroundStream = true)

        // Both streams are stored under their ids, so reading "2" or "3" returns them directly.
        videoTracks[videoStream.id] = videoStream
        videoTracks[backgroundVideoStream.id] = backgroundVideoStream
    }
}
