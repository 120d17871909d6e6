/*
 * Forwards every player operation to one inner core picked from the mode given at construction:
 * live, playback or image polling. Each overridden property reads and writes straight through to
 * that core, and each method passes its arguments on unchanged, so behaviour, state and any
 * required call order live in the core. The image repository is handed only to the image-polling
 * core.
 */
package com.obtetra.libampplayer

import com.obtetra.libampplayer.AMPEntity.AMPOption
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream
import com.obtetra.libampplayer.AMPPlayerCore.AMPPlayerBase
import com.obtetra.libampplayer.AMPPlayerCore.AMPPlayerCore
import com.obtetra.libampplayer.AMPPlayerCore.AMPPlayerCoreImagePolling
import com.obtetra.libampplayer.AMPPlayerCore.AMPPlayerCoreLive
import com.obtetra.libampplayer.AMPPlayerCore.AMPPlayerCorePlayback
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.AMPImageRepository
import com.obtetra.libampplayer.AMPPlayerView.AMPPlayerView

import java.util.ArrayList

/**
 * This class represents a AMP player that internally holds abstract AMPPlayerCore.
 * Instance is based on [core] mode.
 */
open class AMPPlayer (var mode: AMPPlayerMode, ampImageRepository: AMPImageRepository? = null) :
        AMPPlayerBase {
    ///////////////////////////////////////////////////////////////////////////
    // Instantiate core based on mode.
    ///////////////////////////////////////////////////////////////////////////
    private var core: AMPPlayerBase = when (mode) {
        // The when is an expression over the enum, so it must cover every AMPPlayerMode, and
        // adding a mode will not compile until a branch is added here. The core is built once, and
        // later writes to mode do not replace it.
        AMPPlayerMode.LIVE       -> {AMPPlayerCoreLive()}
        AMPPlayerMode.PLAYBACK   -> {AMPPlayerCorePlayback()}
        // ampImageRepository may be null here; the live and playback cores never receive it.
        AMPPlayerMode.IMAGEPOLL  -> {AMPPlayerCoreImagePolling(ampImageRepository)}
    }

    /**
     * Setting the listener on this wrapper sets it on the core, so callbacks come from the core
     * rather than from this class.
     */
    override var coreListener: AMPPlayerCore.AMPPlayerCoreListener?
        get() = core.coreListener
        set(value) {core.coreListener = value}

    override var timestamp: Long
        get() = core.timestamp
        set(value) {core.timestamp = value}

    override var status: AMPPlayerStatus
        get() = core.status
        set(value) {core.status = value}

    override var elapsed: Long
        get() = core.elapsed
        set(value) {core.elapsed = value}

    override var drawOrder: ArrayList<String>
        get() = core.drawOrder
        set(value) {core.drawOrder = value}

    /**
     * The view goes to the core only; this wrapper keeps no reference to it.
     */
    override fun setPlayerView(view: AMPPlayerView) {
        core.setPlayerView(view)
    }

    override fun clean() {
        core.clean()
    }

    override fun getStreamInfo(id: String): AMPStream? {
        return core.getStreamInfo(id)
    }

    override fun addVideoStream(stream: AMPVideoStream, timestamp: Long?) {
        core.addVideoStream(stream, timestamp)
    }

    override fun addAudioStream(stream: AMPAudioStream, timestamp: Long?) {
        core.addAudioStream(stream, timestamp)
    }

    override fun removeStream(id: String) {
        core.removeStream(id)
    }

    override fun removeAllStreams() {
        core.removeAllStreams()
    }

    override fun open(id: String) {
        core.open(id)
    }

    override fun openAll(option: AMPOption) {
        core.openAll(option)
    }

    /**
     * startTime and duration stay nullable and are passed on as given, so the core decides what
     * null means.
     */
    override fun play(id: String, startTime: Long?, duration: Long?) {
        core.play(id, startTime, duration)
    }

    override fun playAll(option: AMPOption) {
        core.playAll(option)
    }

    override fun stop(id: String) {
        core.stop(id)
    }

    override fun stopAll(option: AMPOption) {
        core.stopAll(option)
    }

    override fun pause() {
        core.pause()
    }

    override fun resume() {
        core.resume()
    }
}
