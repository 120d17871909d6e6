/*
 * Coordinates playback by keeping local maps of video and audio streams, handing all network work
 * to an AMPPlayerNetworkManager, and leaving the decode loop to subclasses through runDecodeLoop.
 * Control calls such as open, play, stop and pause take the loopLock monitor, set isPaused and
 * renderFirstFrame, start or stop the manager and audio, and then wake any thread waiting on
 * loopLock. Status callbacks from the manager are mapped to AMPPlayerStatus values and sent to
 * coreListener only when the status changes. While it is running, a daemon Timer reports the
 * timestamp and buffer estimates to coreListener.
 */
package com.obtetra.libampplayer.AMPPlayerCore

import com.obtetra.libampplayer.AMPAudio.AMPAudioManager
import com.obtetra.libampplayer.AMPContainer.AMPVideoFrame
import com.obtetra.libampplayer.AMPEntity.AMPError
import com.obtetra.libampplayer.AMPEntity.AMPOption
import com.obtetra.libampplayer.AMPEntity.AMPPlayerNetworkManagerStatus
import com.obtetra.libampplayer.AMPEntity.AMPPlayerNetworkWorkerStatus
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream
import com.obtetra.libampplayer.AMPNetwork.AMPPlayerNetworkManager
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.ImageOutput
import com.obtetra.libampplayer.AMPPlayerView.AMPPlayerView
import java.util.Timer
import java.util.TimerTask

/**
 * Base class for Player Implemention
 */
abstract class AMPPlayerCore : AMPPlayerBase,
AMPPlayerNetworkManager.AMPPlayerNetworkManagerDelegate {

    /**
     * Subclasses supply the loop. open, openAll, play and playAll call it while holding loopLock,
     * after they have set isPaused for that call.
     */
    abstract fun runDecodeLoop()

    /**
     * Period in milliseconds for scheduleAtFixedRate, so the timestamp is reported about twice per
     * second.
     */
    val TIMESTAMP_REPORT_FREQ = 500L
    override var timestamp = 0L
    override var elapsed = 0L
    override var status = AMPPlayerStatus.UNKNOWN
    override var drawOrder = arrayListOf<String>()
    override var coreListener: AMPPlayerCoreListener? = null

    private var ampPlayerView: AMPPlayerView? = null
    /**
     * Keyed by stream id and passed whole to the view on every display call.
     */
    private val videoStreams = mutableMapOf<String, AMPVideoStream>()
    private val audioStreams = mutableMapOf<String, AMPAudioStream>()

    /**
     * init makes this object the manager's delegate, so the updateManager, updateWorker and
     * onFirstFrameIsAvailable callbacks arrive here.
     */
    internal var manager = AMPPlayerNetworkManager()
    private var timer: Timer? = null
    private var renderFirstFrame = false
    /**
     * Both flags are read from other threads, such as the timer thread. This class changes
     * isPaused only inside synchronized(loopLock).
     */
    var isDecoding = false
    var isPaused = false

    // Synchronization
    var loopLock = java.lang.Object()

    // Core tracking
    protected var duration = 0L

    init {
        manager.delegate = this
    }

    override fun setPlayerView(view: AMPPlayerView) {
        ampPlayerView = view
    }

    /**
     * The manager receives the stream on every call. The local map keeps the first object
     * registered under an id, and a later add with the same id does not replace it.
     */
    override fun addVideoStream(stream: AMPVideoStream, timestamp: Long?) {
        manager.add(stream, timestamp)
        if (!videoStreams.containsKey(stream.id)) {
            videoStreams[stream.id] = stream
        }
    }

    override fun addAudioStream(stream: AMPAudioStream, timestamp: Long?) {
        manager.add(stream, timestamp)
        if (!audioStreams.containsKey(stream.id)) {
            audioStreams[stream.id] = stream
        }
    }

    /**
     * Stopping first means the audio and manager stop run under the lock before the stream is
     * dropped. The map removals that follow happen outside the lock.
     */
    override fun removeStream(id: String) {
        stop(id)
        manager.remove(id)
        videoStreams.remove(id)
        audioStreams.remove(id)
    }

    /**
     * Clears every counter and the pause flag under the lock, then wakes waiters so a waiting loop
     * sees the empty state.
     */
    override fun removeAllStreams() {
        synchronized(loopLock) {
            manager.removeAll()
            videoStreams.clear()
            audioStreams.clear()
            timestamp = 0L
            elapsed = 0L
            duration = 0L
            isPaused = false
            loopLock.notifyAll()
        }
    }

    /**
     * Opening starts the stream but leaves isPaused true, so the player is prepared without
     * playing.
     */
    override fun open(id: String) {
        synchronized(loopLock) {

            if (!audioStreams.isEmpty()) {
                AMPAudioManager.start()
            }

            manager.start(id)
            isPaused = true

            renderFirstFrame = true
            runDecodeLoop()
            loopLock.notify()
        }
    }

    override fun openAll(option: AMPOption) {
        synchronized(loopLock) {

            if (!audioStreams.isEmpty()) {
                AMPAudioManager.start()
            }

            manager.startAll(option)
            isPaused = true

            renderFirstFrame = true

            loopLock.notify()
            runDecodeLoop()
        }
    }

    /**
     * Unlike open, this clears isPaused and renderFirstFrame before entering the decode loop.
     */
    override fun play(id: String, startTime: Long?, duration: Long?) {
        synchronized(loopLock) {

            if (!audioStreams.isEmpty()) {
                AMPAudioManager.start()
            }

            manager.start(id)
            loopLock.notifyAll()
            isPaused = false

            renderFirstFrame = false

            loopLock.notifyAll()
            runDecodeLoop()
        }
    }

    override fun playAll(option: AMPOption) {
        synchronized(loopLock) {

            if (!audioStreams.isEmpty()) {
                AMPAudioManager.start()
            }

            // Only playAll clears the view before starting the streams.
            clearView()
            manager.startAll(option)
            isPaused = false

            renderFirstFrame = false

            loopLock.notifyAll()
            runDecodeLoop()
        }
    }

    override fun stop(id: String) {
        synchronized(loopLock) {
            // Audio is stopped by id prefix, so "audio1" stops AMPAudioManager and "video1" does
            // not.
            if (id.startsWith("audio")) {
                AMPAudioManager.stop()
            }
            manager.stop(id)
            loopLock.notifyAll()
        }
    }

    override fun stopAll(option: AMPOption) {
        synchronized(loopLock) {
            // The audio manager is stopped only for AMPOption.AUDIO. Timestamp reporting stops for
            // every option.
            if (AMPOption.AUDIO == option) {
                AMPAudioManager.stop()
            }
            stopReportingTimestamp()
            manager.stopAll(option)
            isPaused = false
            loopLock.notifyAll()
        }
    }

    override fun pause() {
        synchronized(loopLock) {
            // The guard keeps a repeated pause from notifying waiters again or resending PAUSED.
            if (!isPaused) {
                isPaused = true
                loopLock.notifyAll()
                update(AMPPlayerStatus.PAUSED)
            }
        }
    }

    override fun resume() {
        synchronized(loopLock) {
            isPaused = false
            loopLock.notifyAll()
            // The status after resume depends on isDecoding: PLAYING if the decode loop is
            // running, otherwise STOPPED.
            update(if (isDecoding) AMPPlayerStatus.PLAYING else AMPPlayerStatus.STOPPED)
        }
    }

    override fun getStreamInfo(id: String): AMPStream? {
        return manager.getStreamInfo(id)
    }

    /**
     * Detaches the listener, the view and the timer without stopping or removing any stream.
     */
    override fun clean() {
        stopReportingTimestamp()
        coreListener = null
        ampPlayerView = null
    }

    // Utilities
    fun clearView() {
        ampPlayerView?.clearView()
    }

    fun getStreamStatus(id: String): AMPPlayerNetworkWorkerStatus? {
        return manager.getStreamStatus(id)
    }

    fun startReportingTimestamp() {
        // The null check keeps repeated calls from creating a second timer. The daemon thread
        // fires at once and then every TIMESTAMP_REPORT_FREQ ms.
        if (timer == null) {
            this.timer = Timer("ReportTimestamp", true)
            timer?.scheduleAtFixedRate(ReportTimestamp(), 0, TIMESTAMP_REPORT_FREQ)
        }
    }

    fun stopReportingTimestamp() {
        // A cancelled Timer cannot be scheduled again, so it is set to null and
        // startReportingTimestamp will build a new one.
        timer?.cancel()
        timer = null
    }

    // Internal
    inner class ReportTimestamp : TimerTask() {
        override fun run() {
            // Nothing is reported while paused. Each buffer value is a count multiplied by
            // duration; for example, 4 buffered items with a duration of 40 give 160.
            if (!isPaused) {
                this@AMPPlayerCore.coreListener?.update(
                    this@AMPPlayerCore.timestamp,
                    manager.upperBufferCount.toLong() * duration,
                    manager.upperPacketBufferCount.toLong() * duration
                )
            }
        }
    }

    /**
     * Render the images to the AMPPlayerView
     */
    protected fun display(frames: MutableMap<String, AMPVideoFrame>, replaceCurrent : Boolean = true) {

        // replaceCurrent is passed through to the view unchanged.
        ampPlayerView?.reloadView(frames, videoStreams, drawOrder, replaceCurrent)
    }

    fun update(status: AMPPlayerStatus) {
        // Repeated statuses are dropped, so the listener hears only about changes.
        if (this.status == status) return

        this.status = status
        coreListener?.updateGeneral(status)
    }

    private fun drawPreview() {
        synchronized(loopLock) {
            loopLock.notifyAll()
        }
    }

    /**
     * AMPPlayerNetworkManagerDelegate protocol methods
     */
    override fun updateManager(status: AMPPlayerNetworkManagerStatus) {
        // BUFFERING and TRANSITIONING both become BUFFERING, and any status not listed becomes
        // STOPPED.
        when (status) {
            AMPPlayerNetworkManagerStatus.STREAMING -> update(AMPPlayerStatus.PLAYING)
            AMPPlayerNetworkManagerStatus.BUFFERING -> update(AMPPlayerStatus.BUFFERING)
            AMPPlayerNetworkManagerStatus.TRANSITIONING -> update(AMPPlayerStatus.BUFFERING)
            AMPPlayerNetworkManagerStatus.STOPPED -> update(AMPPlayerStatus.STOPPED)
            AMPPlayerNetworkManagerStatus.FINISHED -> update(AMPPlayerStatus.FINISHED)
            else -> update(AMPPlayerStatus.STOPPED)
        }
        // A pause overrides the mapped status. For example, STREAMING while paused sets PLAYING
        // and then PAUSED, and the listener may receive both.
        if(isPaused)
            update(AMPPlayerStatus.PAUSED)
    }

    override fun updateWorker(stream: AMPStream, status: AMPPlayerNetworkWorkerStatus, error: AMPError?) {
        coreListener?.updateStream(stream, status, error)
    }

    override fun onFirstFrameIsAvailable(id: String) {
        // First-frame notices are ignored once the manager has stopped.
        if (manager.status == AMPPlayerNetworkManagerStatus.STOPPED) {
            return
        }

        // Only while paused, this wakes threads waiting on loopLock so they can act on the newly
        // available frame.
        if (isPaused) {
            drawPreview()
        }
    }

    /**
     * The upper layer implements this interface. The core calls update from the timer thread and
     * updateGeneral only when the status changes.
     */
    interface AMPPlayerCoreListener {
        /**
         * This method updates timestamp, packet buffer and frame buffer of the all streams
         */
        fun update(timestamp: Long, packetBuffer: Long, frameBuffer: Long)

        /**
         * This method updates the general status to the upper layer. Only changed status will update.
         */
        fun updateGeneral(status: AMPPlayerStatus)

        /**
         * This method updates captured image to the upper layer.
         */
        fun updateImage(timestamp: Long, stream: AMPStream, imageOutput: ImageOutput)

        /**
         * This method updates stream status and error to the upper layer.
         */
        fun updateStream(stream: AMPStream, status: AMPPlayerNetworkWorkerStatus, error: AMPError?)
    }
}
