/*
 * Runs one network worker per video or audio stream, keyed by stream id, and merges what they
 * buffer into one set of frames per playback step. add registers a stream and creates its worker,
 * which stays idle until start or startAll. The two frame getters read from the worker buffers:
 * getNextVideoFrame consumes frames, while getVideoFramesCloseToCurrentTime only peeks. Workers
 * report back through update, which folds the statuses of all video workers into one manager
 * status and passes it through set to the delegate. The flag set by removeAll mutes set until
 * start or startAll clears it.
 */
package com.obtetra.libampplayer.AMPNetwork

import com.obtetra.libampplayer.AMPContainer.AMPVideoFrame
import com.obtetra.libampplayer.AMPEntity.AMPError
import com.obtetra.libampplayer.AMPEntity.AMPNextFrames
import com.obtetra.libampplayer.AMPEntity.AMPOption
import com.obtetra.libampplayer.AMPEntity.AMPPlayerNetworkManagerStatus
import com.obtetra.libampplayer.AMPEntity.AMPPlayerNetworkWorkerStatus
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream
import com.obtetra.libampplayer.AMPSource.AMPSourceStream
import com.obtetra.libampplayer.AMPSource.AMPSourceUrl

import java.util.concurrent.ConcurrentHashMap

class AMPPlayerNetworkManager : AMPPlayerNetworkWorker.AMPPlayerNetworkWorkerDelegate {
    /**
     * The delegate receives the combined manager status, every raw worker report forwarded from
     * update, and first-frame notices by stream id.
     */
    interface AMPPlayerNetworkManagerDelegate {
        fun updateManager(status: AMPPlayerNetworkManagerStatus)
        fun updateWorker(stream: AMPStream, status: AMPPlayerNetworkWorkerStatus, error: AMPError?)
        fun onFirstFrameIsAvailable(id: String)
    }

    //: Public - vars
    var delegate: AMPPlayerNetworkManagerDelegate? = null
    /**
     * These hold the largest buffer sizes across video workers and are reset and recomputed on
     * every getNextVideoFrame call.
     */
    var upperBufferCount = 0
    var upperFrameBufferCount = 0
    var upperPacketBufferCount = 0

    //: Private - vars
    private var shouldStopStreaming = false
    /**
     * Padding added on each side of the audio sample window, in the same units as frame
     * timestamps.
     */
    val AUDIO_THRESHOLD = 200

    //: Internal - vars
    var status = AMPPlayerNetworkManagerStatus.UNKNOWN

    //: Streams
    private val videoStreams = ConcurrentHashMap<String, AMPVideoStream>()
    private val audioStreams = ConcurrentHashMap<String, AMPAudioStream>()

    //: Workers
    private val workers = ConcurrentHashMap<String, AMPPlayerNetworkWorker>()

    /**
     * The stream maps are updated even when a worker already exists for the id. Re-adding
     * therefore replaces the stored stream but keeps the old worker and its source. Streams
     * without a downloader get an AMPSourceUrl; the others get an AMPSourceStream. The new worker
     * is not started here.
     */
    fun add(stream: AMPStream, timestamp: Long?) {
        val id = stream.id
        if (stream is AMPVideoStream) {
            videoStreams[id] = stream
        } else if (stream is AMPAudioStream) {
            audioStreams[id] = stream
        }
        if (workers.containsKey(id)) {
            return
        }

        val downloader = stream.downloader
        if (downloader == null) {
            val networkSource = AMPSourceUrl(stream, timestamp)
            val worker = AMPPlayerNetworkWorker(id, networkSource)
            worker.delegate = this
            workers[id]?.stop()
            workers[id] = worker
        } else {
            val customSource = AMPSourceStream(stream, timestamp)
            val worker = AMPPlayerNetworkWorker(id, customSource)
            worker.delegate = this
            workers[id]?.stop()
            workers[id] = worker
        }

    }

    /**
     * Only acts when a worker exists; a stream stored without a worker stays in the maps.
     */
    fun remove(id: String) {
        workers[id]?.let {
            it.stop()
            it.clearBuffer()
            videoStreams.remove(id)
            audioStreams.remove(id)
            workers.remove(id)
        }
    }

    /**
     * STOPPED is sent through set before shouldStopStreaming turns true, so the delegate hears
     * STOPPED once. After that, set ignores worker-driven changes until start or startAll runs.
     */
    fun removeAll() {
        for ((id, worker) in workers) {
            worker.stop()
            worker.clearBuffer()
        }
        videoStreams.clear()
        audioStreams.clear()
        workers.clear()
        this.set(AMPPlayerNetworkManagerStatus.STOPPED)
        this.shouldStopStreaming = true
    }

    /**
     * Clears the stop flag so that status changes from this worker reach the delegate again.
     */
    fun start(id: String) {
        this.shouldStopStreaming = false
        workers[id]?.start()
    }

    /**
     * Only workers whose ids are in the chosen map are started; VIDEO_AND_AUDIO matches both
     * blocks.
     */
    fun startAll(option: AMPOption) {
        this.shouldStopStreaming = false
        if ((option == AMPOption.VIDEO) or (option == AMPOption.VIDEO_AND_AUDIO)) {
            this.shouldStopStreaming = false
            for (id in videoStreams.keys) {
                workers[id]?.start()
            }
        }
        if ((option == AMPOption.AUDIO) or (option == AMPOption.VIDEO_AND_AUDIO)) {
            this.shouldStopStreaming = false
            for (id in audioStreams.keys) {
                workers[id]?.start()
            }
        }
    }

    fun stop(id: String) {
        workers[id]?.stop()
    }

    /**
     * Picks streams the same way as startAll. The manager status only changes later, through the
     * reports the stopped workers send to update.
     */
    fun stopAll(option: AMPOption) {
        if ((option == AMPOption.VIDEO) or (option == AMPOption.VIDEO_AND_AUDIO)) {
            this.shouldStopStreaming = false
            for (id in videoStreams.keys) {
                workers[id]?.stop()
            }
        }
        if ((option == AMPOption.AUDIO) or (option == AMPOption.VIDEO_AND_AUDIO)) {
            this.shouldStopStreaming = false
            for (id in audioStreams.keys) {
                workers[id]?.stop()
            }
        }
    }

    /**
     * Returns null when no worker is registered for the id.
     */
    fun getStreamStatus(id: String): AMPPlayerNetworkWorkerStatus? {
        val worker = workers[id]
        worker?.let {
            return worker.status
        }
        return null
    }

    /**
     * This is the stream held by the worker's source. It can differ from the map entry, because a
     * later add replaces the map entry but not the worker.
     */
    fun getStreamInfo(id: String): AMPStream? {
        val worker = workers[id]
        worker?.let {
            return worker.source?.stream
        }
        return null
    }

    /**
     * Clears the buffer of every worker, audio workers included.
     */
    fun flushVideoBuffer() {
        for ((id, worker) in workers) {
            worker.clearBuffer()
        }
    }

    /**
     * A null after counts as 0. The first pass drops frames older than after and finds the
     * earliest remaining timestamp. The second pass takes each stream's head frame if it lies
     * within delta of that timestamp. Example: with A at 1000 (duration 40), B at 1030 and C at
     * 1050, delta is 40. A and B are taken; C is 50 away, so it stays buffered.
     */
    fun getNextVideoFrame(after: Long?): AMPNextFrames {
        var after = after
        if (after == null) {
            after = (0).toLong()
        }

        upperBufferCount = 0
        upperFrameBufferCount = 0
        upperPacketBufferCount = 0

        // If no video frame at or after after exists, these stay at -1 and 0, and the audio window
        // is built from them.
        var duration: Long = -1
        var delta = 0.0
        var timestamp: Long = 0
        var elapsed: Long = 0
        var nextVideoTimestamp: Long = Long.MAX_VALUE
        val videoDict = HashMap<String, AMPVideoFrame>()
        val audioDict = HashMap<String, ByteArray>()

        // timestamp, duration and delta end up from the stream whose frame at or after after is
        // earliest; nextVideoTimestamp is the minimum across all of them.
        for (id in videoStreams.keys) {

            workers[id]?.let { worker ->

                while (true) {
                    // Peeking before consuming means a frame is removed only when it is older than
                    // after.
                    val frame = worker.peekNextVideoFrame()
                    if (frame == null) {
                        break
                    }
                    val timestamp2 = frame.timestamp
                    if (timestamp2 < after) {
                        worker.getNextVideoFrame()
                    } else {
                        // Only a strictly earlier frame sets timestamp and duration, so on a tie
                        // the first stream iterated wins.
                        if (timestamp2 < nextVideoTimestamp) {
                            timestamp = timestamp2
                            duration = frame.duration
                            delta = duration.toDouble() / 1.0
                        }
                        nextVideoTimestamp = Math.min(nextVideoTimestamp, timestamp2)
                        // elapsed is the largest value among the head frames, not necessarily the
                        // earliest frame's value.
                        elapsed = Math.max(elapsed, frame.elapsed)
                        break
                    }
                }

            }
        }

        for (id in videoStreams.keys) {

            workers[id]?.let { worker ->

                upperBufferCount = Math.max(upperBufferCount, worker.getVideoBufferSize())
                upperPacketBufferCount =
                    Math.max(upperPacketBufferCount, worker.getVideoPacketBufferSize())
                upperFrameBufferCount =
                    Math.max(upperFrameBufferCount, worker.getVideoFrameBufferSize())

                // This peeks again after the first pass, so stale frames are already gone.
                val nextTimestamp = worker.peekNextVideoFrame()?.timestamp
                if (nextTimestamp != null
                    && Math.abs(nextTimestamp - nextVideoTimestamp) <= delta
                ) {
                    // The non-null assertion relies on the peek just above having returned a frame
                    // from the same worker.
                    videoDict[id] = worker.getNextVideoFrame()!!
                } else {
                    videoDict.remove(id)
                }

            }
        }

        for (id in audioStreams.keys) {

            workers[id]?.let { worker ->

                audioDict[id] = worker.getAudioSamples(
                    timestamp - AUDIO_THRESHOLD,
                    timestamp + duration + AUDIO_THRESHOLD
                )

            }
        }

        return AMPNextFrames(videoDict, audioDict, timestamp, elapsed, duration)

    }

    /**
     * This variant never consumes frames; it only peeks. A currentTime of 0 means the time is
     * unknown, so the smallest head timestamp among video streams is used, along with that frame's
     * duration and elapsed.
     */
    fun getVideoFramesCloseToCurrentTime(
        currentTime: Long,
        currentDuration: Long,
        currentElapsed: Long
    ): AMPNextFrames {
        var currentTime = currentTime
        var currentElapsed = currentElapsed
        var currentDuration = currentDuration

        val videoDict = HashMap<String, AMPVideoFrame>()
        val audioDict = HashMap<String, ByteArray>()

        //: Find the smallest timestamp
        if (currentTime == (0).toLong()) {
            for (id in videoStreams.keys) {
                workers[id]?.let { worker ->
                    val frame = worker.peekNextVideoFrame()
                    // The first frame found replaces 0, and later frames replace it only if they
                    // are earlier. With A at 500 and B at 480, the result is 480 with B's duration
                    // and elapsed.
                    if (frame != null && ((currentTime == (0).toLong()) || (currentTime > frame.timestamp))) {
                        currentTime = frame.timestamp
                        currentDuration = frame.duration
                        currentElapsed = frame.elapsed
                    }
                }
            }
        }

        for (id in videoStreams.keys) {

            workers[id]?.let { worker ->

                val frame = worker.peekNextVideoFrame()
                // Only head frames whose timestamp exactly equals currentTime are included.
                if (frame != null && frame.timestamp == currentTime) {
                    videoDict[id] = frame
                }

            }
        }

        for (id in audioStreams.keys) {

            workers[id]?.let { worker ->

                audioDict[id] = worker.getAudioSamples(
                    currentTime - AUDIO_THRESHOLD,
                    currentTime + currentDuration + AUDIO_THRESHOLD
                )

            }
        }

        return AMPNextFrames(videoDict, audioDict, currentTime, currentElapsed, currentDuration)

    }

    /**
     * Repeated statuses are dropped, and so is every change while shouldStopStreaming is true.
     */
    fun set(status: AMPPlayerNetworkManagerStatus) {
        if ((this.status == status) || (this.shouldStopStreaming)) {
            return
        }
        this.status = status
        delegate?.updateManager(status)
    }

    /**
     * Every worker report is forwarded first. Only reports from video streams then recompute the
     * manager status; audio reports leave it unchanged.
     */
    override fun update(
        stream: AMPStream,
        status: AMPPlayerNetworkWorkerStatus,
        error: AMPError?
    ) {

        delegate?.updateWorker(stream = stream, status = status, error = error)

        if (stream is AMPVideoStream) {

            // A DEALLOCATED report is forwarded but does not trigger a recompute.
            if (status == AMPPlayerNetworkWorkerStatus.DEALLOCATED) {
                return
            }

            var isStreaming = false
            var isStopped = true
            var finishedCount = 0

            // Precedence: any BUFFERING or OPENING worker gives BUFFERING at once. Otherwise any
            // STREAMING worker gives STREAMING. Then all stopped-like workers give STOPPED, and
            // all FINISHED workers give FINISHED. Anything else gives TRANSITIONING.
            for (id in videoStreams.keys) {
                val worker = workers[id] ?: break
                if ((worker.status == AMPPlayerNetworkWorkerStatus.BUFFERING)
                    || (worker.status == AMPPlayerNetworkWorkerStatus.OPENING)
                ) {
                    this@AMPPlayerNetworkManager.set(AMPPlayerNetworkManagerStatus.BUFFERING)
                    return
                }
                // isStopped stays true only if every worker checked is STOPPED, ERROR, UNKNOWN or
                // DEALLOCATED.
                if ((worker.status != AMPPlayerNetworkWorkerStatus.STOPPED)
                    and (worker.status != AMPPlayerNetworkWorkerStatus.ERROR)
                    and (worker.status != AMPPlayerNetworkWorkerStatus.UNKNOWN)
                    and (worker.status != AMPPlayerNetworkWorkerStatus.DEALLOCATED)
                ) {
                    isStopped = false
                }
                if (worker.status == AMPPlayerNetworkWorkerStatus.STREAMING) {
                    isStreaming = true
                }
                if (worker.status == AMPPlayerNetworkWorkerStatus.FINISHED) {
                    finishedCount++
                }
            }

            if (isStreaming) {
                this@AMPPlayerNetworkManager.set(AMPPlayerNetworkManagerStatus.STREAMING)
                return
            }
            if (isStopped) {
                this@AMPPlayerNetworkManager.set(AMPPlayerNetworkManagerStatus.STOPPED)
                return
            }

            // Example: with two video streams, one FINISHED and one in a status that is neither
            // streaming nor stopped-like, the count is 1 of 2. If the report that triggered this
            // was FINISHED, the status is left unchanged; otherwise it becomes TRANSITIONING.
            if (finishedCount == videoStreams.size) {
                this@AMPPlayerNetworkManager.set(AMPPlayerNetworkManagerStatus.FINISHED)
                return
            } else if (status != AMPPlayerNetworkWorkerStatus.FINISHED) {
                this@AMPPlayerNetworkManager.set(AMPPlayerNetworkManagerStatus.TRANSITIONING)
                return
            }

        } else if (stream is AMPAudioStream) {
        }
    }

    /**
     * The worker's notice is passed to the delegate unchanged.
     */
    override fun onFirstFrameIsAvailable(id: String) {
        delegate?.onFirstFrameIsAvailable(id)
    }

}
