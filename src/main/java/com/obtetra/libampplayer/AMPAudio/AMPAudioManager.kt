/*
 * Plays raw PCM audio for several parallel streams on one background thread. appendAudioData
 * queues batches in which the i-th byte array belongs to stream i. audioLoop writes each array to
 * that stream's AudioTrack and creates the track the first time the stream appears. The loop holds
 * lock throughout and sleeps in lock.wait() while the queue is empty. start launches the loop, and
 * stop halts the tracks and wakes the loop so it exits.
 */
package com.obtetra.libampplayer.AMPAudio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.util.Log
import com.obtetra.libampplayer.AMPQueue

object AMPAudioManager {
    /**
     * Starts true, so nothing plays until start clears it; the loop exits once it is set again.
     */
    private var shouldStop = true
    /**
     * Set by the loop under lock, so start launches no second thread while an earlier loop is
     * still running.
     */
    private var isAudioThreadRunning = false
    private val data = AMPQueue<Collection<ByteArray>>()
    /**
     * Guards the queue, the tracks and shouldStop; wait and notifyAll on it hand control between
     * callers and the loop.
     */
    val lock = java.lang.Object()

    /**
     * A Thread can be started only once, so start swaps in a new one after this one terminates.
     */
    private var audioThread = Thread(Runnable { audioLoop() })
    private val audioTracks = HashMap<Int, AudioTrack>()

    fun start() {
        if (shouldStop) {
            shouldStop = false

            for (track in audioTracks.values) {
                track.play()
            }

            if (!isAudioThreadRunning) {
                if (audioThread.state == Thread.State.NEW) {
                    data.clear()
                    audioThread.start()
                } else if (audioThread.state == Thread.State.TERMINATED) {
                    audioThread = Thread(Runnable { audioLoop() })
                    data.clear()
                    audioThread.start()
                }
            }
        }
    }

    fun createAudioTrack(): AudioTrack {
        val audioAttr = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build()
        val audioFormat = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(48000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build()
        // All tracks are 48 kHz mono 16-bit PCM, which is 96000 bytes per second, so a 1920-byte
        // array is 960 samples, or 20 ms.
        return AudioTrack(audioAttr, audioFormat,
                AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                , AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
    }

    fun stop() {
        synchronized(lock) {
            if (!shouldStop) {
                shouldStop = true;

                for (track in audioTracks.values) {
                    track.stop()
                    track.flush()
                }

                // Wakes a waiting loop so it sees shouldStop and returns.
                lock.notifyAll();
            }
        }
    }

    fun appendAudioData(audioStreams: Collection<ByteArray>) {
        synchronized(lock) {
            data.add(audioStreams)
            lock.notifyAll();
        }
    }

    internal fun audioLoop() {
        synchronized(lock) {
            isAudioThreadRunning = true;
            while (!shouldStop) {
                try {
                    val toWrite = data.poll();
                    if (toWrite != null) {
                        // one AudioTrack per stream index, created when that stream first delivers data
                        for ((i, bytes) in toWrite.withIndex()) {
                            if (audioTracks[i] != null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // Blocking, so the whole batch is written; the write waits
                                    // for buffer space while the lock is held.
                                    audioTracks[i]?.write(bytes, 0, bytes.size, AudioTrack.WRITE_BLOCKING)
                                } else {
                                    audioTracks[i]?.write(bytes, 0, bytes.size);
                                }
                            } else {
                                val track = createAudioTrack()

                                track.play()

                                audioTracks[i] = track;

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    track.write(bytes, 0, bytes.size, AudioTrack.WRITE_BLOCKING)
                                } else {
                                    track.write(bytes, 0, bytes.size);
                                }
                            }
                        }
                    } else {
                        // Releases lock while waiting; appendAudioData or stop wakes it, and the
                        // while condition is checked again.
                        lock.wait()
                    }
                } catch (e: Exception) {
                    // Any exception, an interrupted wait included, is logged and the loop carries
                    // on.
                    Log.i("ex", "")
                }
            }
            isAudioThreadRunning = false;
        }
    }
}
