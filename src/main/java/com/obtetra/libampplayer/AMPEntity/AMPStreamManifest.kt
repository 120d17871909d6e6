/*
 * Holds stream-level facts for playback: audio and video streams keyed by string, the largest
 * video size, tile size, availability window and duration. Numeric fields that are not yet known
 * start at the -1 sentinels from the companion. Assigning duration also recomputes isExpired, so
 * the flag follows the last duration written.
 */
package com.obtetra.libampplayer.AMPEntity

import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream

class AMPStreamManifest {
    var isExpired = false
    var maxWidth = VIDEO_WIDTH_UNKNOWN
    var maxHeight = VIDEO_HEIGHT_UNKNOWN
    var audioStream = hashMapOf<String, AMPAudioStream>()
    var videoStream = hashMapOf<String, AMPVideoStream>()
    var tileWidth = TILE_WIDTH_UNKNOWN
    var tileHeight = TILE_HEIGHT_UNKNOWN
    /**
     * The Int sentinel is widened so the field can hold Long times.
     */
    var availabilityStartTime: Long = AVAILABILITY_START_TIME_UNKNOWN.toLong()
    var availabilityEndTime: Long = AVAILABILITY_END_TIME_UNKNOWN.toLong()
    /**
     * The property initializer bypasses this setter, so isExpired starts false; assigning 0.0 or
     * less sets it true and 12.5 clears it.
     */
    var duration : Double = 0.0
        set(duration) {
            field = duration
            isExpired = field <= 0
        }


    fun setTilesInfo(maxWidth: Int, maxHeight: Int, width: Int, height: Int) {
        this.maxWidth = maxWidth
        this.maxHeight = maxHeight
        this.tileWidth = width
        this.tileHeight = height
    }

    /**
     * Changes only the largest size, leaving the tile size from setTilesInfo as it was.
     */
    fun updateMaxResolution(videoWidth: Int, videoHeight: Int) {
        this.maxWidth = videoWidth
        this.maxHeight = videoHeight
    }

    companion object {
        val AVAILABILITY_START_TIME_UNKNOWN = -1
        val AVAILABILITY_END_TIME_UNKNOWN = -1
        val TILE_WIDTH_UNKNOWN = -1
        val TILE_HEIGHT_UNKNOWN = -1
        val VIDEO_WIDTH_UNKNOWN = -1
        val VIDEO_HEIGHT_UNKNOWN = -1

        val FORMAT_VIDEO_STREAM = "video"
        val FORMAT_AUDIO_STREAM = "audio"

        val MANIFEST_HAS_EMPTY_MAIN_ADAPTATION_SET = "Manifest has empty main adaptation set"
    }
}
