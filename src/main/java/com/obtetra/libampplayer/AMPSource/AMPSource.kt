package com.obtetra.libampplayer.AMPSource

import android.media.MediaCodec
import com.obtetra.libampplayer.AMPContainer.AMPPacket
import com.obtetra.libampplayer.AMPEntity.AMPError
import com.obtetra.libampplayer.AMPEntity.AMPSourceStatus
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream

/**
 * A media source whose lifecycle is driven by open, start, pause, resume and close; open and start
 * report success as a Boolean.
 */
interface AMPSource {
    var id: String?
    val stream: AMPStream?
    var listener: AMPSourceListener?
    var initialTimestamp: Long?
    var error: AMPError?
    var status: AMPSourceStatus?

    interface AMPSourceListener {
        // The error argument is non-null, so an error value must be supplied even for status
        // changes that are not failures.
        fun onSourceStatusChanged(status: AMPSourceStatus, error: AMPError?)
        fun onSourceEndOfFile() {
            // should be used to notify when the source reach the end of a segment for segmentation
        }

        fun onSourceEndOfDownload() {
            // should be used to notify when the source ended its entire download
        }

        // Every callback except onSourceStatusChanged has an empty default, so implementers
        // override only what they need.
        fun onPacketReceived(packet: AMPPacket) {}
    }

    fun open(): Boolean
    fun close()
    fun start(): Boolean
    fun pause()
    fun resume()
    fun setupDecoderCallback(callback: MediaCodec.Callback)
}
