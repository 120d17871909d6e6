/*
 * Shows still images fetched by a polling engine in place of decoding a media stream, and drives
 * the player status from the engine's results. Video and audio streams are kept in maps keyed by
 * stream id. play looks up a video stream, hands its URLs and resolution to the engine, moves to
 * BUFFERING and starts the engine with a callback. Each success result updates the timestamp,
 * forwards the image to the listener and view, and moves to PLAYING. An end-of-file error moves to
 * FINISHED, and other errors go to the listener. Every status change goes through update.
 */
package com.obtetra.libampplayer.AMPPlayerCore

import android.util.Size

import com.obtetra.libampplayer.AMPEntity.AMPError
import com.obtetra.libampplayer.AMPEntity.AMPOption
import com.obtetra.libampplayer.AMPEntity.AMPPlayerNetworkWorkerStatus
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.AMPImageRepository
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.ImageOutputBitmap
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.ImagePollingEngineImpl
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.ImagePollingError
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.ImagePollingSuccess
import com.obtetra.libampplayer.AMPPlayerView.AMPPlayerView

class AMPPlayerCoreImagePolling(repository: AMPImageRepository?) : AMPPlayerBase {
    /**
     * When no repository is given the engine is null, so every engine?. call does nothing and play
     * reports IMAGEPOLLING_CANNOT_INIT instead of starting.
     */
    private val engine = if (repository != null) ImagePollingEngineImpl(repository) else null
    private var videoStreams = mutableMapOf<String, AMPVideoStream>()
    private var audioStreams = mutableMapOf<String, AMPAudioStream>()
    override var status = AMPPlayerStatus.UNKNOWN
    override var drawOrder = ArrayList<String>()

    private var ampPlayerView: AMPPlayerView? = null
    override var timestamp: Long = 0L
    override var elapsed: Long = 0L
    override var coreListener: AMPPlayerCore.AMPPlayerCoreListener? = null

    override fun setPlayerView(view: AMPPlayerView) {
        ampPlayerView = view
    }

    override fun clean() {
        engine?.stop()
    }

    /**
     * Only the video map is searched, so an id added through addAudioStream returns null here.
     */
    override fun getStreamInfo(id: String): AMPStream? {
        return videoStreams[id]
    }

    override fun addVideoStream(stream: AMPVideoStream, timestamp: Long?) {
        videoStreams[stream.id] = stream
    }

    override fun addAudioStream(stream: AMPAudioStream, timestamp: Long?) {
        audioStreams[stream.id] = stream
    }

    override fun removeStream(id: String) {
        videoStreams.remove(id)
    }

    override fun removeAllStreams() {
        videoStreams.clear()
        audioStreams.clear()
    }

    override fun open(id: String) {}

    override fun openAll(option: AMPOption) {}

    override fun play(id: String, startTime: Long?, duration: Long?) {
        val stream = videoStreams[id]
        // An unknown id moves the status to STOPPED instead of throwing.
        if (stream == null)
        {
            update(AMPPlayerStatus.STOPPED)
            return
        }

        val size = Size(stream.resolution.width, stream.resolution.height)
        // Params are set before the status guard, so a call while already buffering or playing
        // still passes the new stream's URLs and size to the engine but does not start it again.
        engine?.setParams(stream.contentUrl, stream.streamUrl, size)

        val status = this.status
        if (status == AMPPlayerStatus.BUFFERING || status == AMPPlayerStatus.PLAYING) return
        update(AMPPlayerStatus.BUFFERING)

        if (engine != null) {
            // The callback runs once for each engine result and captures this call's stream, so
            // all results are reported against it.
            engine.start(startTime, duration) {
                if (it is ImagePollingSuccess) {
                    timestamp = it.timeMS
                    coreListener?.updateImage(it.timeMS, stream, it.imageOutput)
                    val output = it.imageOutput
                    if (output is ImageOutputBitmap)
                    {
                        output.bitmap?.let { bitmap ->
                            ampPlayerView?.reloadView(bitmap, bitmap.width, bitmap.height)
                        }
                    }

                    // This is checked before update runs, so STREAMING goes to the listener only
                    // on a move into PLAYING, not on every image.
                    if (this.status != AMPPlayerStatus.PLAYING) {
                        coreListener?.updateStream(stream, AMPPlayerNetworkWorkerStatus.STREAMING, null)
                    }
                    update(AMPPlayerStatus.PLAYING)
                } else if (it is ImagePollingError) {
                    // Any error other than end-of-file is reported as IMAGEPOLLING_CANNOT_POLL
                    // whatever its own code was, and the status is left as it is.
                    if (it.error.customCode == AMPError.IMAGEPOLLING_EOF) update(AMPPlayerStatus.FINISHED)
                    else coreListener?.updateStream(stream, AMPPlayerNetworkWorkerStatus.ERROR, AMPError.createByImagePollingError(AMPError.IMAGEPOLLING_CANNOT_POLL))
                }
            }
        } else {
            // Without an engine, report the error to the listener; with no listener, just stop
            coreListener?.updateStream(stream, AMPPlayerNetworkWorkerStatus.ERROR, AMPError.createByImagePollingError(AMPError.IMAGEPOLLING_CANNOT_INIT))
                ?: update(AMPPlayerStatus.STOPPED)
        }
    }

    override fun stop(id: String) {
        engine?.stop()
        update(AMPPlayerStatus.STOPPED)
    }

    override fun stopAll(option: AMPOption) {
        engine?.stop()
        update(AMPPlayerStatus.STOPPED)
    }

    override fun pause() {
        engine?.pause()
        update(AMPPlayerStatus.PAUSED)
    }

    /**
     * The status is not changed here, so it stays PAUSED until the next success result calls
     * update(PLAYING).
     */
    override fun resume() {
        engine?.resume()
    }

    override fun playAll(option: AMPOption) {}

    /**
     * Repeated calls with the same status are ignored, so the listener hears each change once: a
     * stream of success results calls update(PLAYING) every time but notifies only on the first.
     */
    private fun update(status: AMPPlayerStatus) {
        if (this.status == status) return

        this.status = status
        coreListener?.updateGeneral(status)
    }
}
