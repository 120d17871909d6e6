/*
 * Runs the live decode loop on a background thread while the network manager is streaming,
 * buffering or transitioning. Each pass fetches the next video frame and displays it. Frames with
 * a positive duration also feed audio to AMPAudioManager and sleep for the frame time. That sleep
 * is shortened as the buffered lead grows, and the video buffer is flushed when the lead is too
 * large. isDecoding and timestamp reporting bracket the thread's life.
 */
package com.obtetra.libampplayer.AMPPlayerCore

import com.obtetra.libampplayer.AMPAudio.AMPAudioManager
import com.obtetra.libampplayer.AMPEntity.AMPPlayerNetworkManagerStatus
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus
import kotlin.math.max
import kotlin.math.round

class AMPPlayerCoreLive : AMPPlayerCore() {
    override fun runDecodeLoop() {
        // isDecoding is set on the calling thread before the worker starts, so a second call
        // returns at once instead of starting a second loop.
        if (isDecoding) return

        isDecoding = true
        startReportingTimestamp()

        Thread {
            while (manager.status == AMPPlayerNetworkManagerStatus.STREAMING
                || manager.status == AMPPlayerNetworkManagerStatus.BUFFERING
                || manager.status == AMPPlayerNetworkManagerStatus.TRANSITIONING) {

                val start = System.nanoTime()

                val nextFrame = manager.getNextVideoFrame(timestamp)
                duration = nextFrame.duration

                // A zero-duration frame is shown at once with no audio and no sleep, and the loop
                // fetches again straight away.
                if (nextFrame.duration == 0L) {
                    timestamp = nextFrame.timestamp
                    elapsed = nextFrame.elapsed
                    display(nextFrame.video)
                    continue
                }

                // A negative duration matches neither branch, so nothing is shown and the loop
                // fetches again without sleeping.
                if (nextFrame.duration > 0) {
                    if (nextFrame.audio.isNotEmpty()) AMPAudioManager.appendAudioData(nextFrame.audio.values)
                    val upperBufferCount = manager.upperBufferCount

                    timestamp = nextFrame.timestamp
                    elapsed = nextFrame.elapsed
                    // For example, 120 buffered frames at 40 give a lead of 4800, which falls in
                    // the second range, so adjDur becomes 32. The cases are checked in order, so
                    // exactly 4000 keeps the full duration. Above 9000, flushing leaves adjDur
                    // unchanged.
                    val lead = max(upperBufferCount.toDouble() * duration, 0.0)
                    var adjDur = nextFrame.duration
                    // Shorten the frame delay as the buffered lead grows; flush when it is too far ahead
                    when (lead) {
                        in 0.0..4000.0 -> adjDur *= 1
                        in 4000.0..6500.0 -> adjDur = (adjDur * 0.8).toLong()
                        in 6500.0..9000.0 -> adjDur = (adjDur * 0.7).toLong()
                        else -> {
                            manager.flushVideoBuffer()
                        }
                    }
                    display(nextFrame.video)
                    val decoded = System.nanoTime()
                    // Time spent since start is converted from ns to ms and subtracted, clamped at
                    // zero: adjDur 32 with 5 ms of work sleeps 27 ms.
                    Thread.sleep(max(adjDur - round((decoded - start) / 1000000.0).toLong(), 0L))
                }
            }
            // FINISHED is reported only when the loop ended for a reason other than an explicit
            // STOPPED.
            if (manager.status != AMPPlayerNetworkManagerStatus.STOPPED) {
                update(AMPPlayerStatus.FINISHED)
            }

            stopReportingTimestamp()
            // This is cleared last, so a new runDecodeLoop call can start only after reporting has
            // stopped.
            isDecoding = false
        }.start()
    }
}
