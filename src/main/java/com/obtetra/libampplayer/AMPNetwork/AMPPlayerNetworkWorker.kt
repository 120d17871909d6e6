/*
 * Pulls demuxed packets from an AMPSource through listener callbacks, turns audio packets straight
 * into audio frames, and feeds video packets to a MediaCodec running in callback mode. Video moves
 * from vpbuffer into a codec input buffer, which also queues a metadata frame in vdbuffer. Codec
 * output is then matched by pts against vdbuffer, filled with pixel data and pushed to vfbuffer,
 * where getNextVideoFrame takes it. packetLock guards the input side and frameLock the output
 * side: codec callbacks wait() on them when there is no packet or vfbuffer is full, and polling,
 * new packets, end-of-file signals and stop() notifyAll to wake them. Every status change goes
 * through update, which reports to the delegate, and frames are withheld until the status leaves
 * OPENING, OPENED, UNKNOWN and BUFFERING.
 */
package com.obtetra.libampplayer.AMPNetwork

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper

import com.obtetra.libampplayer.AMPContainer.AMPAudioFrame
import com.obtetra.libampplayer.AMPContainer.AMPAudioPacket
import com.obtetra.libampplayer.AMPContainer.AMPPacket
import com.obtetra.libampplayer.AMPContainer.AMPPacketType
import com.obtetra.libampplayer.AMPContainer.AMPVideoFrame
import com.obtetra.libampplayer.AMPContainer.AMPVideoPacket
import com.obtetra.libampplayer.AMPEntity.AMPError
import com.obtetra.libampplayer.AMPEntity.AMPPlayerNetworkWorkerStatus
import com.obtetra.libampplayer.AMPEntity.AMPSourceStatus
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream
import com.obtetra.libampplayer.AMPQueue
import com.obtetra.libampplayer.AMPSource.AMPSource
import com.obtetra.libampplayer.AMPUtil

import kotlin.math.max

/**
 * A network worker that owns a MediaCodec instance and acts as a background producer of decoded frames
 */
class AMPPlayerNetworkWorker(val id: String, val source: AMPSource): AMPSource.AMPSourceListener {

    /**
     * Gets every status change made through update, from codec callbacks, source callbacks and the
     * main-looper buffering runnable, plus one first-frame event per open.
     */
    interface AMPPlayerNetworkWorkerDelegate {
        fun update(stream: AMPStream, status: AMPPlayerNetworkWorkerStatus, error: AMPError?)
        fun onFirstFrameIsAvailable(id: String)
    }

    // MARK: - Configs
    val AMP_FRAME_BUFFER_COUNT_MAX = 60
    /**
     * Duration budget in ms handed to AMPUtil.getCachedFrameCount to size the decoded-frame cap.
     */
    val AMP_FRAME_BUFFER_DURATION_MAX = 4000
    val AMP_FRAME_BUFFER_COUNT_MIN = 4
    /**
     * Audio targets in ms are divided by the measured per-packet audio duration to get frame
     * counts, floored at 200 and 300.
     */
    val AMP_PACKET_BUFFER_DURATION_AUDIO: Long = 4000
    val AMP_PACKET_BUFFER_DURATION_MAX_AUDIO: Long = 6000
    /**
     * Video targets in ms are divided by estDuration: at 33 ms per frame, 2000 / 33 gives 60 and
     * 4000 / 33 gives 121.
     */
    val AMP_PACKET_BUFFER_DURATION: Double = 2000.0
    val AMP_PACKET_BUFFER_DURATION_MAX: Double = 4000.0
    /**
     * Delay in ms before the status switches to BUFFERING once the buffer is seen empty; a later
     * packet cancels it.
     */
    val AMP_BUFFER_THRESHOLD = 1500L

    // MARK: - Properties
    private lateinit var decoderCallback: MediaCodec.Callback
    /**
     * Compressed video packets waiting for a codec input buffer.
     */
    var vpbuffer: AMPQueue<AMPVideoPacket> = AMPQueue()
    /**
     * Decoded frames ready for display, capped by bufferMaxSizeFrame.
     */
    var vfbuffer: AMPQueue<AMPVideoFrame> = AMPQueue()
    /**
     * Audio frames in arrival order, consumed by timestamp range in getAudioSamples.
     */
    var afbuffer: AMPQueue<AMPAudioFrame> = AMPQueue()
    /**
     * Metadata for packets already queued into the codec, in input order, waiting to be paired
     * with codec output by pts.
     */
    var vdbuffer: AMPQueue<AMPVideoFrame> = AMPQueue()

    var delegate: AMPPlayerNetworkWorkerDelegate? = null

    var error: AMPError? = null

    /**
     * Video frame duration in ms, estimated from consecutive dts values; it stays 0 until two
     * packets have been measured.
     */
    var estDuration: Long = 0

    var estDurationAudio: Long = 0

    /**
     * Set by the source callbacks under packetLock and read by the input callback's wait loop.
     */
    private var isEOF: Boolean = false
    private var isEOD: Boolean = false

    // User stopped
    var shouldStop: Boolean = false

    /**
     * Audio packets with timestamps at or below this value are discarded instead of buffered.
     */
    var previousAudioRequestTimestamp: Long = 0

    // Buffer sizes
    var bufferSizeVideo = AMP_FRAME_BUFFER_COUNT_MIN
    /**
     * Thresholds compared with getVideoBufferSize; the input callback raises them from
     * estDuration.
     */
    var bufferMaxSizeVideo = 30
    var bufferMaxSizeFrame = AMP_FRAME_BUFFER_COUNT_MAX

    var bufferSizeAudio = 200
    var bufferMaxSizeAudio = 300

    /**
     * A value of -1 means no packet has been seen yet, so no duration can be estimated.
     */
    var previousDts: Long = -1
    var previousDtsAudio: Long = -1

    var status = AMPPlayerNetworkWorkerStatus.UNKNOWN


    // Lock for output buffer
    private val frameLock = Object()
    // Lock for input buffer
    private val packetLock = Object()

    /**
     * The elapsed value of the first decoded frame, subtracted from later frames so elapsed counts
     * from zero.
     */
    private var elapsedTimeOffset: Long = 0
    private var shouldNotifyOnFirstFrameDecoded = false

    /**
     * From construction on, the source delivers packets and status changes to this worker.
     */
    init {
        source.id = id
        source.listener = this
    }

    // MARK: - Public Functions
    fun start() {
        // Ignore if already opened
        if(source.status == AMPSourceStatus.OPENED) {
            return
        }
        // Reset the default estimated fps value
        estDuration = 0
        previousDts = -1
        estDurationAudio = 0
        previousDtsAudio = -1

        // Restores the default thresholds, because rates measured in an earlier session would
        // otherwise carry over.
        bufferSizeVideo = AMP_FRAME_BUFFER_COUNT_MIN
        bufferMaxSizeVideo = 30

        bufferSizeAudio = 200
        bufferMaxSizeAudio = 300

        bufferMaxSizeFrame = AMP_FRAME_BUFFER_COUNT_MAX

        // After this, openStream opens only if the status is STOPPED, ERROR or UNKNOWN.
        shouldStop = false

        openStream()
    }

    fun stop() {
        if (shouldStop) {
            return
        }

        shouldStop = true

        // Waking both locks lets codec callbacks blocked in wait() see shouldStop and return
        // before the source closes.
        notifyOutputBuffers()
        notifyInputBuffers()

        source.close()
        clearBuffer()
        // clearBuffer leaves vdbuffer alone, so it is emptied here.
        vdbuffer.clear()
        update(AMPPlayerNetworkWorkerStatus.STOPPED, AMPError("User Stopped", null, 0, AMPError.USER_STOPPED))
    }

    // Required useful APIs
    fun getAudioSamples(from: Long, to: Long): ByteArray {
        // Refill
        if(getAudioFrameBufferSize() < 30) {
            // Below 30 audio frames the source is resumed, undoing a pause set by
            // onPacketReceived.
            source.resume()
        }

        // Line up with video playing time
        previousAudioRequestTimestamp = from

        val audioRawBytes = mutableListOf<Byte>()
        // Frames older than from are dropped, frames in from..to inclusive are appended, and the
        // loop stops at the first later frame. Example: frames at 0, 20, 40 and 60 with from=20
        // and to=40 drop 0, return 20 and 40, and leave 60.
        while( afbuffer.isEmpty() == false ) {
            val _frame = afbuffer.peek() ?: break

            if (_frame.timestamp < from) {
                afbuffer.poll()
            } else if (_frame.timestamp in from..to) {
                afbuffer.poll()?.data?.toCollection(audioRawBytes)
            } else {
                break
            }
        }

        return audioRawBytes.toByteArray()
    }

    /**
     * Wakes onInputBufferAvailable if it is waiting for a packet or an end signal.
     */
    private fun notifyInputBuffers() {
        synchronized(packetLock) {
            packetLock.notifyAll()
        }
    }

    /**
     * Wakes onOutputBufferAvailable if it is waiting for room in vfbuffer.
     */
    private fun notifyOutputBuffers() {
        synchronized(frameLock) {
            frameLock.notifyAll()
        }
    }

    fun getVideoBufferSize(): Int {
        // Counts every video stage: waiting packets, frames inside the codec and decoded frames.
        return vfbuffer.size() + vdbuffer.size() + vpbuffer.size()
    }

    fun getAudioFrameBufferSize(): Int {
        return afbuffer.size()
    }

    fun getVideoFrameBufferSize(): Int {
        return vfbuffer.size()
    }

    fun getVideoPacketBufferSize(): Int {
        // Reports frames inside the codec (vdbuffer), not the waiting packets in vpbuffer.
        return vdbuffer.size()
    }

    fun peekNextVideoFrame(): AMPVideoFrame? {
        if(status == AMPPlayerNetworkWorkerStatus.OPENING
            || status == AMPPlayerNetworkWorkerStatus.OPENED
            || status == AMPPlayerNetworkWorkerStatus.UNKNOWN
            || status == AMPPlayerNetworkWorkerStatus.BUFFERING
        ) {
            // Null means nothing is playable yet; checkFinishing is skipped in these states.
            return null
        }

        checkFinishing()

        return vfbuffer.peek()
    }

    fun getNextVideoFrame(): AMPVideoFrame? {
        // The output callback holds frameLock too, but its wait() releases it, so polling here can
        // free room and then notify.
        synchronized(frameLock) {
            // Refill
            if(getVideoBufferSize() < 30) {
                source.resume()
            }

            if(status == AMPPlayerNetworkWorkerStatus.OPENING
                || status == AMPPlayerNetworkWorkerStatus.OPENED
                || status == AMPPlayerNetworkWorkerStatus.UNKNOWN
                || status == AMPPlayerNetworkWorkerStatus.BUFFERING
            ) {
                return null
            }

            val frame = vfbuffer.poll()
            notifyOutputBuffers()
            checkFinishing()
            // The input wait loop checks vfbuffer emptiness after end of download, so it must
            // re-check after a poll.
            notifyInputBuffers()

            return frame
        }
    }

    /**
     * The output callback sets FINISHING when the stream ends, and FINISHED follows only once
     * display has drained vfbuffer.
     */
    fun checkFinishing() {
        // Check if finished
        if(status == AMPPlayerNetworkWorkerStatus.FINISHING && vfbuffer.isEmpty()) {
            if(shouldStop) {
                update(AMPPlayerNetworkWorkerStatus.FINISHED, AMPError("User Stopped", null, 0, AMPError.USER_STOPPED))
            } else {
                update(AMPPlayerNetworkWorkerStatus.FINISHED)
            }
        }
    }

    fun clearBuffer() {
        // The source is paused so no packets are added while the queues are cleared.
        source.pause()

        vpbuffer.clear()
        vfbuffer.clear()
        afbuffer.clear()

        source.resume()
    }

    // MARK: - Private Functions
    private fun openStream() {
        // Open a new stream
        if(shouldStop || status == AMPPlayerNetworkWorkerStatus.STOPPED || status == AMPPlayerNetworkWorkerStatus.ERROR || status == AMPPlayerNetworkWorkerStatus.UNKNOWN) {

            isEOF = false
            isEOD = false

            update(AMPPlayerNetworkWorkerStatus.OPENING)

            // Decoder setup and source.open run off the caller's thread; the result comes back
            // through onSourceStatusChanged.
            Thread(Runnable {
                decoderCallback = DecoderCallback()
                source.setupDecoderCallback(decoderCallback)

                source.open()
            }).start()
        }
    }

    private fun update(status: AMPPlayerNetworkWorkerStatus, error: AMPError? = null) {
        // Repeated identical status and error are not reported again.
        if(this.status == status && this.error == error) {
            return
        }

        this.status = status
        this.error = error

        // Throws a NullPointerException if source.stream is still null when a status changes.
        delegate?.update(source.stream!!, this.status, this.error)
    }

    override fun onSourceStatusChanged(status: AMPSourceStatus, error: AMPError?) {
        if(status == AMPSourceStatus.OPENED) {
            update(AMPPlayerNetworkWorkerStatus.OPENED)
            source.start()

            // The next decoded frame that gets queued becomes the zero point for elapsed and
            // triggers onFirstFrameIsAvailable.
            shouldNotifyOnFirstFrameDecoded = true
        } else if(status == AMPSourceStatus.ERROR) {
            update(AMPPlayerNetworkWorkerStatus.ERROR, source.error)
        }
    }

    override fun onPacketReceived(packet: AMPPacket) {
        // Pause the source while the buffers are full
        if(getAudioFrameBufferSize() >= bufferMaxSizeAudio || vpbuffer.size() >= bufferMaxSizeVideo) {
            source.pause()
        }

        if(shouldStop)
            return

        when(packet.type) {
            AMPPacketType.VIDEO -> {
                // Decisions use the size before this packet is added. With bufferSizeVideo=60,
                // more than 60 buffered items mean STREAMING. An empty buffer while STREAMING
                // schedules BUFFERING 1500 ms later.
                val videoBufferSize = getVideoBufferSize()
                if( videoBufferSize > bufferMaxSizeVideo) {
                    // Cancels any pending switch to BUFFERING.
                    handler.removeCallbacksAndMessages(null)
                    update(AMPPlayerNetworkWorkerStatus.STREAMING)
                    // Try to switch to streaming if buffered to max
                } else if( videoBufferSize > bufferSizeVideo) {
                    handler.removeCallbacksAndMessages(null)
                    update(AMPPlayerNetworkWorkerStatus.STREAMING)
                    // Try to switch to buffering if no data
                } else if( videoBufferSize == 0 && status == AMPPlayerNetworkWorkerStatus.STREAMING) {
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed(bufferRunnable, AMP_BUFFER_THRESHOLD)
                }

                vpbuffer.add(packet as AMPVideoPacket)
                notifyInputBuffers()
            }
            AMPPacketType.AUDIO -> {
                val audioFrameBufferSize = getAudioFrameBufferSize()
                if( audioFrameBufferSize > bufferMaxSizeAudio ) {
                    handler.removeCallbacksAndMessages(null)
                    update(AMPPlayerNetworkWorkerStatus.STREAMING)
                    // Try to switch to streaming if buffered to max
                } else if( audioFrameBufferSize > bufferSizeVideo) {
                    handler.removeCallbacksAndMessages(null)
                    update(AMPPlayerNetworkWorkerStatus.STREAMING)
                    // Try to switch to buffering if no data
                } else if( audioFrameBufferSize == 0 ) {
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed(bufferRunnable, AMP_BUFFER_THRESHOLD)
                }

                packet as AMPAudioPacket
                // Audio at or before the last requested start would only be dropped by
                // getAudioSamples.
                if(packet.timestamp > previousAudioRequestTimestamp) {
                    val audioFrame = AMPAudioFrame(packet.data, packet.data.size)
                    audioFrame.timestamp = packet.timestamp
                    audioFrame.elapsed = packet.elapsed
                    audioFrame.duration = packet.duration

                    if (previousDtsAudio >= 0) {
                        // Example: a dts step of 1024 with a timeBase of 1/48000 gives 21.33,
                        // truncated to 21 ms.
                        estDurationAudio = ((packet.dts - previousDtsAudio) * packet.timeBase * 1000).toLong()
                    }

                    // Updating previous DTS
                    previousDtsAudio = packet.dts
                    if (estDurationAudio > 0) {
                        // At 21 ms, 4000/21=190 and 6000/21=285, so the floors 200 and 300 apply.
                        // At 10 ms the counts rise to 400 and 600.
                        bufferSizeAudio = max( (AMP_PACKET_BUFFER_DURATION_AUDIO / estDurationAudio.toDouble()).toInt() , 200 )
                        bufferMaxSizeAudio = max( (AMP_PACKET_BUFFER_DURATION_MAX_AUDIO / estDurationAudio.toDouble()).toInt(), 300)
                    }

                    afbuffer.add(audioFrame)
                    notifyInputBuffers()
                }
            }
            else -> {
                // Ignore
            }
        }
    }

    // Handler for buffering state
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper, so the BUFFERING update reaches the delegate from the main thread.
     */
    private val bufferRunnable: Runnable = configureBufferingRunnable()

    private fun configureBufferingRunnable() : Runnable {
        return Runnable {
            update(AMPPlayerNetworkWorkerStatus.BUFFERING)
        }
    }

    override fun onSourceEndOfFile() {
        synchronized(packetLock) {
            // Setting the flag under the lock and notifying lets a waiting input callback re-check
            // and send end of stream.
            isEOF = true
            packetLock.notifyAll()
        }
    }

    override fun onSourceEndOfDownload() {
        synchronized(packetLock) {
            isEOD = true
            packetLock.notifyAll()
        }
    }

    /**
     * The input and output callbacks share the worker's queues and locks.
     */
    inner class DecoderCallback : MediaCodec.Callback() {
        /**
         * Makes sure the end-of-stream input buffer is queued only once.
         */
        private var isInputBufferEOF = false

        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            synchronized(frameLock) {
                try {
                    if (shouldStop) {
                        try {
                            // Output is released unrendered during stop; a codec already stopped
                            // throws IllegalStateException, which is ignored.
                            codec.releaseOutputBuffer(index, false)
                        } catch (e: IllegalStateException) {
                            // Ignore
                        }
                        return
                    }

                    // To end buffer stream
                    if ( (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) || ( isInputBufferEOF && vdbuffer.isEmpty() ) ) {
                        codec.releaseOutputBuffer(index, false)
                        update(AMPPlayerNetworkWorkerStatus.FINISHING)
                        return
                    }

                    // Video packet
                    var videoFrameContainer: AMPVideoFrame? = null
                    // Pairs the decoder output with the vdbuffer entry queued for it, by pts.
                    // Entries with a lower pts than the output get no output buffer of their own
                    // and are dropped; one with a higher pts stays queued for its own output.
                    while(vdbuffer.isEmpty() == false) {
                        val videoFrameContainerToBe = vdbuffer.peek()
                        if(videoFrameContainerToBe == null) {
                            break
                        } else if(videoFrameContainerToBe.pts < info.presentationTimeUs) {
                            vdbuffer.poll()
                        } else if(videoFrameContainerToBe.pts == info.presentationTimeUs) {
                            videoFrameContainer = vdbuffer.poll()
                            break
                        } else {
                            break
                        }
                    }

                    // Output with no metadata entry of the same pts is discarded.
                    if (videoFrameContainer == null) {
                        codec.releaseOutputBuffer(index, false)
                        return
                    }

                    val format = codec.outputFormat

                    val imageFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT)

                    // When no Image is available or its format is unsupported, the raw output
                    // buffer is copied instead.
                    val image = codec.getOutputImage(index)

                    // Image approach, used if the image format is supported
                    if(image != null && AMPUtil.isImageFormatSupported(image)) {
                        // The cap on vfbuffer is recomputed from frame size and estDuration, with
                        // a floor of 8 frames.
                        bufferMaxSizeFrame = max(AMPUtil.getCachedFrameCount(image.width, image.height, estDuration.toInt(), AMP_FRAME_BUFFER_DURATION_MAX), AMP_FRAME_BUFFER_COUNT_MIN * 2)

                        AMPUtil.putImageDataInContainer(videoFrameContainer, image)
                        image.close()

                    } else {
                        val outputBuffer = codec.getOutputBuffer(index)
                        outputBuffer?.let {
                            // Get the data from output buffer
                            val outputData = AMPUtil.getDataFromBuffer(it, info)
                            it.clear()

                            if (imageFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                                // Semi-planar output is converted so the container always holds
                                // planar YUV420P.
                                val outputDataInYuv420p = AMPUtil.yuv420spToYuv420P(outputData, format)
                                AMPUtil.putDataInContainer(videoFrameContainer, outputDataInYuv420p, format)
                            } else {
                                // Normal approach
                                AMPUtil.putDataInContainer(videoFrameContainer, outputData, format)
                            }
                        }
                    }

                    // Drop frames that end before the initial timestamp
                    if(source.initialTimestamp != null && videoFrameContainer.timestamp < source.initialTimestamp!!) {
                        // Only frames that end by initialTimestamp are dropped. Example: with
                        // initialTimestamp 1000, a frame at 980 lasting 33 ends at 1013 and is
                        // kept, while one at 950 ends at 983 and is dropped.
                        if(videoFrameContainer.timestamp + videoFrameContainer.duration <= source.initialTimestamp!!) {
                            codec.releaseOutputBuffer(index, false)
                            return
                        }
                    }

                    // Don't overflow the vfbuffer
                    while(vfbuffer.size() >= bufferMaxSizeFrame && !shouldStop) {
                        // wait() releases frameLock until getNextVideoFrame or stop notifies.
                        frameLock.wait()
                    }

                    // Queue the decoded frame
                    if (!shouldStop) {
                        if (shouldNotifyOnFirstFrameDecoded) {
                            // Reset offset time so elapsed starts at zero
                            elapsedTimeOffset = videoFrameContainer.elapsed
                            videoFrameContainer.elapsed = videoFrameContainer.elapsed - elapsedTimeOffset
                            vfbuffer.add(videoFrameContainer)
                            delegate?.onFirstFrameIsAvailable(id)
                            shouldNotifyOnFirstFrameDecoded = false
                        } else {
                            if (elapsedTimeOffset != 0L)
                                videoFrameContainer.elapsed = videoFrameContainer.elapsed - elapsedTimeOffset

                            vfbuffer.add(videoFrameContainer)
                        }
                    }

                    // Data was already copied into the container, so the buffer goes back
                    // unrendered.
                    codec.releaseOutputBuffer(index, false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            synchronized(packetLock) {
                try {
                    var packet: AMPVideoPacket? = vpbuffer.poll()
                    // Waits while there is no packet, no stop, no end of file, and no end of
                    // download with both vpbuffer and vfbuffer empty. It re-polls after each
                    // notify.
                    while( packet == null
                        && shouldStop == false
                        && isEOF == false
                        && vpbuffer.isEmpty()
                        && !(isEOD && vpbuffer.size() == 0 && vfbuffer.size() == 0)
                    ) {
                        packetLock.wait()
                        packet = vpbuffer.poll()
                    }

                    // On stop, or at the end with no packet left, the decoder gets an empty EOS
                    // buffer instead of data.
                    if (shouldStop || ( packet == null && isEOD ) || ( packet == null && isEOF) ) {
                        // Signal end of stream to the decoder once
                        if (!isInputBufferEOF) {
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            isInputBufferEOF = true
                        }
                        return
                    }

                    packet?.let {
                        val inputBuffer = codec.getInputBuffer(index)

                        val data = packet.data
                        val pts = packet.pts
                        // Frame dimensions come from the stream resolution, not from the codec's
                        // output format.
                        val width = (source.stream as AMPVideoStream).resolution.width
                        val height = (source.stream as AMPVideoStream).resolution.height

                        // Put the packet into the inputbuffer
                        inputBuffer?.put(data)

                        if (previousDts > 0) {
                            // Example: a dts step of 3003 at a timeBase of 1/90000 gives 33.37,
                            // truncated to 33 ms.
                            estDuration = ((packet.dts - previousDts) * packet.timeBase * 1000).toLong()
                        }

                        // Updating previous DTS
                        previousDts = packet.dts
                        if (estDuration > 0) {
                            // At 33 ms: max(60, 4) = 60 and max(121, 30) = 121.
                            bufferSizeVideo = max( (AMP_PACKET_BUFFER_DURATION / estDuration.toDouble()).toInt() , AMP_FRAME_BUFFER_COUNT_MIN )
                            bufferMaxSizeVideo = max( (AMP_PACKET_BUFFER_DURATION_MAX / estDuration.toDouble()).toInt(), 30)
                        }

                        // The metadata is queued in input order with the current estimate as its
                        // duration, so the output callback can pair it by pts.
                        val videoFrame = AMPVideoFrame()
                        videoFrame.pts = packet.pts
                        videoFrame.duration = estDuration
                        videoFrame.elapsed = packet.elapsed
                        videoFrame.timebase = packet.timeBase
                        videoFrame.timestamp = packet.timestamp
                        videoFrame.width = width
                        videoFrame.height = height
                        vdbuffer.add(videoFrame)

                        // This pts comes back as presentationTimeUs on the output, which is what
                        // the pairing matches.
                        codec.queueInputBuffer(index, 0, data.size, pts, 0)
                    }
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
            // A codec failure becomes an ERROR status with the CodecException attached.
            update(AMPPlayerNetworkWorkerStatus.ERROR, AMPError("Error on MediaCodec", e))
        }

        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
        }
    }
}
