/*
 * Plays a buffered stream on a background thread. Each pass pulls the next frame from manager,
 * passes its audio to AMPAudioManager and shows its video. It then waits on loopLock for the frame
 * duration, corrected by the measured latency. The loop runs while manager is streaming, buffering
 * or transitioning, or still holds upper buffered data. The timestamp, elapsed and duration fields
 * shared with AMPPlayerCore are zeroed when the thread exits.
 */
package com.obtetra.libampplayer.AMPPlayerCore

import com.obtetra.libampplayer.AMPAudio.AMPAudioManager
import com.obtetra.libampplayer.AMPEntity.AMPNextFrames
import com.obtetra.libampplayer.AMPEntity.AMPPlayerNetworkManagerStatus
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus
import java.util.Date

class AMPPlayerCorePlayback : AMPPlayerCore() {

    val TAG = "AMPPlayerCorePlayback"

    /**
     * Pacing threshold in the same unit as frame durations; with 1 the thresholds below become 0.5
     * and 0.75.
     */
    val AMP_PACKET_BUFFER_DURATION_PLAYBACK: Long = 1

    /**
     * Latency from the previous paced frame; it is a field, so a new run first compares against
     * the last run's value.
     */
    var latencyReference: Long = 0

    override fun runDecodeLoop() {

        // Only one decode thread may run at a time; the finally block clears the flag when the
        // thread exits.
        if (isDecoding) return
        isDecoding = true

        var referenceTimestamp: Long = -1
        var referenceTime: Date? = Date()
        var referenceTimeFlag: Boolean = true

        val buf050 = AMP_PACKET_BUFFER_DURATION_PLAYBACK * 0.5
        val buf075 = AMP_PACKET_BUFFER_DURATION_PLAYBACK * 0.75

        startReportingTimestamp()

        val runnable: Runnable = Runnable {
            try {
                while (manager.status == AMPPlayerNetworkManagerStatus.STREAMING || manager.status == AMPPlayerNetworkManagerStatus.BUFFERING || manager.status == AMPPlayerNetworkManagerStatus.TRANSITIONING || manager.upperBufferCount > 0) {

                    // Pause
                    if (isPaused) {
                        synchronized(loopLock) {
                            loopLock.wait()
                        }
                        // Time spent paused must not count as latency, so the anchor is taken
                        // again on the next paced frame.
                        referenceTimeFlag = true
                    }
                    // Still paused after waking: show the frame nearest the current position
                    // without advancing, and report buffered durations.
                    if (isPaused) {
                        val nextFrames: AMPNextFrames =
                            manager.getVideoFramesCloseToCurrentTime(timestamp, duration, elapsed)
                        display(nextFrames.video, false)

                        coreListener?.update(
                            nextFrames.timestamp,
                            manager.upperPacketBufferCount * duration,
                            manager.upperFrameBufferCount * duration
                        )
                        continue
                    }


                    // Start decoding
                    val startTime = Date()
                    val nextFrames: AMPNextFrames =
                        manager.getNextVideoFrame(this.timestamp)

                    if (nextFrames.audio.isNotEmpty() && nextFrames.audio.values != null) {
                        AMPAudioManager.appendAudioData(nextFrames.audio.values)
                    }

                    // A negative duration means no frame was available, so the stored position
                    // stays unchanged.
                    if (nextFrames.duration >= 0) {
                        // Sync all the other timestamps to this one
                        this.timestamp = nextFrames.timestamp
                        this.elapsed = nextFrames.elapsed
                        this.duration = nextFrames.duration
                    }

                    // Zero duration: show the frame and go on without waiting
                    if (nextFrames.duration == 0L) {
                        display(nextFrames.video)
                        continue
                    }

                    if (nextFrames.duration > 0) {
                        // Calculate the reference time if the video passed the reset point
                        if (referenceTimeFlag) {
                            referenceTimeFlag = false
                            referenceTimestamp = nextFrames.timestamp
                            referenceTime = Date()
                        }

                        // Calculate my latency
                        referenceTime?.let { reference ->
                            val date = Date()
                            // Real time since the anchor minus media time since the anchor; e.g.
                            // 1000 ms real against 960 ms of media gives 40 ms behind.
                            val latency: Long = date.time - reference.time -
                                    (nextFrames.timestamp - referenceTimestamp)
                            // Only growth in lag since the previous frame is charged again; a
                            // shrinking lag gives 0.
                            val latencyDifference =
                                (latency - latencyReference).coerceAtLeast(0)

                            // Adjust my reference as needed
                            latencyReference = latency

                            display(nextFrames.video)

                            // How long it took me to process the packet to show video
                            val now = Date()
                            val latencyProcess: Long = now.time - startTime.time

                            // Frame duration minus amount it took to process
                            var durationAdjust: Long
                            // Behind schedule: trim the wait by processing time, new lag and lag
                            // above the threshold; e.g. duration 40, processing 5, growth 3 and
                            // latency 10 give 40-5-3-10 = 22, because buf075.toLong() is 0.
                            if (latency > buf075) {
                                durationAdjust =
                                    nextFrames.duration - latencyProcess - latencyDifference -
                                            (latency - buf075.toLong())
                            } else if (latency < buf050) {
                                // A latency of zero or less means on time or ahead, so the full
                                // frame duration is waited.
                                durationAdjust = nextFrames.duration
                            } else {
                                durationAdjust =
                                    nextFrames.duration - latencyProcess
                            }
                            // A zero or negative result skips the wait so playback catches up; a
                            // notify on loopLock ends any wait early.
                            if (durationAdjust > 0) {
                                synchronized(loopLock) {
                                    loopLock.wait(
                                        durationAdjust
                                    )
                                }
                            }
                        } ?: kotlin.run {
                            // No reference time yet, use 100ms

                            synchronized(loopLock) {
                                loopLock.wait(
                                    100
                                )
                            }
                        }
                    } else {

                        // No frames yet, reset flag
                        referenceTimeFlag = true

                        // No frames, use 100ms
                        synchronized(loopLock) {
                            loopLock.wait(
                                100
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                isDecoding = false

                // FINISHED is reported only when the manager reports it; an exit for another
                // status or an exception reports no status here.
                if (manager?.status == AMPPlayerNetworkManagerStatus.FINISHED) {
                    update(AMPPlayerStatus.FINISHED)
                }
                this.timestamp = 0
                this.elapsed = 0
            }
        }
        Thread(runnable).start()
    }
}
