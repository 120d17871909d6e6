/*
 * Audio entry built on AMPStream with a blank stream URL, no rotation and a zero size, adding a
 * sampling rate and a track kind; the secondary constructor fills in streamUrl after delegating.
 */
package com.obtetra.libampplayer.AMPEntity.AMPStream

import android.util.Size

import com.obtetra.libampplayer.AMPEntity.AMPRotation
import com.obtetra.libampplayer.AMPSource.AMPSourceStreamDownloader

class AMPAudioStream(
    id: String,
    url: String,
    downloader: AMPSourceStreamDownloader?,
    codec: String?,
    var audioSamplingRate: Int?,
    var track: TRACK
) : AMPStream(
    id, url, "", codec,
    AMPRotation.R0, Size(0, 0), downloader
) {
    /**
     * The primary constructor always passes "" as streamUrl, so the body sets it afterwards,
     * turning null into "".
     */
    constructor(name: String, contentUrl: String, streamUrl: String?, codecs: String?, trackKind: TRACK, bitRate: Int
    ) : this(name, contentUrl, null, codecs, null, trackKind) { this.streamUrl = streamUrl ?: "" }

    enum class TRACK {
        CAMERA_MICROPHONE,
        AUDIO_TALK_DOWN
    }

    override fun toString(): String {
        return "Audio String $id with base url: $streamUrl"
    }

    /**
     * The result has no downloader and a blank streamUrl.
     */
    fun copy(
        id: String,
        url: String,
        codec: String?,
        audioSamplingRate: Int?,
        track: TRACK
    ): AMPAudioStream {
        return AMPAudioStream(
            id, url, null, codec,
            audioSamplingRate, track
        )
    }
}
