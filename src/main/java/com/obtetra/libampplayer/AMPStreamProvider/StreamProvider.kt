/*
 * Defines what a player reads from a stream source: video and audio streams, listed or looked up
 * by id, plus the maximum resolution, start, end and duration, and two flags for device size
 * support and falling back to image polling.
 */
package com.obtetra.libampplayer.AMPStreamProvider

import android.util.Size
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream

interface StreamProvider {
    fun getVideoStreams(): List<AMPVideoStream>
    fun getAudioStreams(): List<AMPAudioStream>
    fun getVideoStream(id: String): AMPVideoStream?
    fun getAudioStream(id: String): AMPAudioStream?
    fun getMaxResolution(): Size?
    fun getStartTime(): Long?
    fun getEndtime(): Long?
    fun getDuration(): Long?
    fun isVideoDimenSupportedByDevice(): Boolean
    fun shouldFallbackToImagePolling(): Boolean
}
