/*
 * Decides which video and audio streams an AMPPlayer plays for a zoomable, rotatable view: one
 * background stream chosen by quality or zoom, and, when isHDSMSupported, up to four tiled streams
 * whose regions overlap the visible window. View changes arrive through onViewMatrixUpdated, which
 * schedules handleStreamStarting on a private HandlerThread; that pass builds time-stamped URLs,
 * informs the listener, and adds, plays or stops streams on the player. A replaced background
 * stream is queued in toBeTurnOffStreams and stopped once the new one reports STREAMING, or by a
 * stop check that reposts itself every STREAM_STOP_INTERVAL ms while the player is PLAYING. Player
 * core callbacks feed status, time and errors back to the listener. setupStreams fills the stream
 * maps before streams can start, and clean ends the thread.
 */
package com.obtetra.libampplayer.AMPStreamController

import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size

import com.obtetra.libampplayer.AMPEntity.AMPError
import com.obtetra.libampplayer.AMPEntity.AMPPlayerNetworkWorkerStatus
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus
import com.obtetra.libampplayer.AMPEntity.AMPRotation
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream
import com.obtetra.libampplayer.AMPPlayer
import com.obtetra.libampplayer.AMPPlayerCore.AMPPlayerCore
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.ImageOutput
import com.obtetra.libampplayer.AMPPlayerView.AMPGLUtil
import com.obtetra.libampplayer.AMPUtil
import com.obtetra.libampplayer.RecordedVideo

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * streamQuality 0 picks the lowest background stream and 2 the highest; any other value picks by
 * zoomed size. screenSize is the visible window, in the same units as contentRect, that getTiles
 * maps onto the content.
 */
class StreamControllerHDSM(
    val player: AMPPlayer,
    val baseUrl: String,
    override var screenSize: Point,
    var streamQuality: Int
) : StreamController, AMPPlayerCore.AMPPlayerCoreListener {

    private val TAG = StreamControllerHDSM::class.java.simpleName
    private var listener: StreamControllerListener? = null
    /**
     * Width and height are swapped by rotateStreams for 90 and 270 degree rotations.
     */
    override var fullResolution = Size(0, 0)
    override var screenDensity = 1f
    override var scaledVideoSize = PointF(0f, 0f)
    override var isFishEye = false

    private var rotation = AMPRotation.R0
    /**
     * Background ids in their sorted order, followed by tile ids, handed to player.drawOrder.
     */
    private var drawOrder = ArrayList<String>()
    /**
     * contentRect and contentOffset are only set by onViewMatrixUpdated and are read by getTiles.
     */
    private var contentRect = RectF(0f, 0f, 0f, 0f)
    private var contentOffset = PointF(0f, 0f)

    private val backgroundStreams = ConcurrentHashMap<String, AMPVideoStream>()
    private val tiledStreams = ConcurrentHashMap<String, AMPVideoStream>()
    private val audioStreams = ConcurrentHashMap<String, AMPAudioStream>()
    private var currentBackgroundStream: String? = null
    /**
     * Tile ids started by the last pass; each pass diffs the new visible set against this.
     */
    private var currentStreams: MutableSet<String> = Collections.synchronizedSet(HashSet())
    /**
     * Tile rect no larger than the others in both GL width and height; while null, getTiles
     * returns null and every tile is stopped.
     */
    private var minDisplayTileSize: RectF? = null
    /**
     * Ids asked to play that have not yet reported STREAMING; once it is empty the listener gets
     * onTileStreamPlaying.
     */
    private val toBeTurnOnStreams: MutableSet<String> = Collections.synchronizedSet(HashSet())
    /**
     * Old background ids kept playing until the new background streams, so the view is never left
     * without one.
     */
    private val toBeTurnOffStreams: MutableSet<String> = Collections.synchronizedSet(HashSet())
    /**
     * Both runnables run on this thread's looper, so start passes and stop checks never overlap
     * each other.
     */
    private val streamSwappingThread = HandlerThread("StreamSwappingThread")
    private val streamStartRunnable = configStreamStartRunnable()
    private val streamStopRunnable = configStreamStopRunnable()
    /**
     * Period in milliseconds between stop checks in shouldStopStream.
     */
    var STREAM_STOP_INTERVAL = 1000L
    private var shouldStartAudio = false

    /**
     * With a zero delay the start pass runs as soon as the thread is free; removeCallbacks in
     * attemptStreamStarting still merges bursts of view updates into one pass.
     */
    val TILED_CAMERA_STREAM_SWAP_THRESHOLD = 0L
    private var isHDSMSupported: Boolean
    /**
     * Set by the first nonzero timestamp in update and never cleared; it gates the repeated
     * onTileStreamPlaying in shouldStopStream.
     */
    private var isFirstFrameRendered = false
    private var scaleValue = 0f
    /**
     * playerTime used for the last background start; tile URLs gain the ",l" attribute when
     * playerTime has since moved.
     */
    private var previousRequestedTime = 0L
    private var playerTime = 0L

    private val handler: Handler

    /**
     * The thread must start before its looper is read for the handler; the first post begins the
     * stop loop, which then keeps itself running.
     */
    init {
        streamSwappingThread.start()
        isHDSMSupported = AMPUtil.is64BitDevice()
        player.coreListener = this
        handler = Handler(streamSwappingThread.looper)
        handler.post(streamStopRunnable)
    }

    override fun updateGeneral(status: AMPPlayerStatus) {
        listener?.onStreamStatusUpdate(status)
    }

    /**
     * OPENED triggers rotation from the stream's info, STREAMING clears the pending entry and may
     * stop old backgrounds, ERROR is routed by stream type, and other states are only logged.
     */
    override fun updateStream(stream: AMPStream, status: AMPPlayerNetworkWorkerStatus, error: AMPError?) {
        when (status) {
            AMPPlayerNetworkWorkerStatus.OPENED -> if (stream is AMPVideoStream) {
                // Falls back to R0 when the player has no info for this stream.
                val rotation = player.getStreamInfo(stream.id)?.rotation ?: AMPRotation.R0
                rotateStreams(rotation)
            }
            AMPPlayerNetworkWorkerStatus.STREAMING -> {
                if (stream is AMPVideoStream) {
                    toBeTurnOnStreams.remove(stream.id)
                    val resolution = player.getStreamInfo(stream.id)?.resolution ?: Size(0, 0)
                    listener?.onVideoStreamStarting(stream.id, rotation, resolution)

                    // Fires as soon as the last pending stream reports STREAMING.
                    if (toBeTurnOnStreams.size == 0) {
                        listener?.onTileStreamPlaying()
                    }

                    // Only the current background starting releases the old ones; the ids stay
                    // queued, and shouldStopStream later stops them again, notifies and removes
                    // them.
                    currentBackgroundStream?.let { bgStream ->
                        if (bgStream.equals(stream.id)) {
                            synchronized(toBeTurnOffStreams) {
                                toBeTurnOffStreams.forEach { id ->
                                    player.stop(id)
                                }
                            }
                        }
                    }
                } else if (stream is AMPAudioStream) {
                    listener?.onAudioStreamStarting(stream.id)
                }
            }
            AMPPlayerNetworkWorkerStatus.ERROR -> {
                if (stream is AMPVideoStream) listener?.onVideoStreamError(stream.id, error)
                else if (stream is AMPAudioStream) listener?.onAudioStreamError(stream.id, error)

            }
            else -> {
                Log.i(TAG, "Stream ${stream.id} updated, status: $status")
            }
        }
    }

    /**
     * A zero timestamp is ignored, so neither the first-frame flag nor the listener sees it.
     */
    override fun update(timestamp: Long, packetBuffer: Long, frameBuffer: Long) {
        if (timestamp != 0L) {
            if (!isFirstFrameRendered) {
                isFirstFrameRendered = true
            }
            listener?.onStreamTimeUpdate(timestamp, packetBuffer, frameBuffer)
        }
    }

    override fun setListener(listener: StreamControllerListener) {
        this.listener = listener
    }

    private fun configStreamStopRunnable(): Runnable {
        return Runnable {
            shouldStopStream()
        }
    }

    /**
     * Stops queued streams only while the player is PLAYING, then reposts itself whatever
     * happened, forming a loop that runs until the thread quits.
     */
    private fun shouldStopStream() {
        if (0 != toBeTurnOffStreams.size && AMPPlayerStatus.PLAYING == player.status) {
            // Iterating a synchronizedSet needs its own lock; removal goes through the iterator to
            // avoid a concurrent modification error.
            synchronized(toBeTurnOffStreams) {
                toBeTurnOffStreams.apply {
                    val iterator = toBeTurnOffStreams.iterator()
                    while (iterator.hasNext()) {
                        val streamId = iterator.next()
                        // The id is looked up in backgroundStreams only, so the listener gets null
                        // for any id missing there.
                        listener?.onShouldStopStream(backgroundStreams[streamId])
                        player.stop(streamId)
                        iterator.remove()
                    }
                }
            }
        }
        // Fires every interval while nothing is pending, the player is PLAYING and a frame has
        // been shown.
        if (0 == toBeTurnOnStreams.size && AMPPlayerStatus.PLAYING == player.status && isFirstFrameRendered) {
            listener?.onTileStreamPlaying()
        }
        handler.apply {
            removeCallbacks(streamStopRunnable)
            postDelayed(streamStopRunnable, STREAM_STOP_INTERVAL)
        }
    }

    private fun configStreamStartRunnable(): Runnable {
        return Runnable {
            handleStreamStarting()
        }
    }

    /**
     * Pending starts are cleared first so each pass counts only what it starts. The background
     * stream restarts only when its id changes; tiles are diffed against currentStreams; every
     * audio stream is re-added on each pass and played only when shouldStartAudio is set.
     */
    private fun handleStreamStarting() {
        toBeTurnOnStreams.clear()

        // background streams
        val streamId = getBackgroundStreamId()
        // Null only when backgroundStreams is empty; the pass reports an error and returns before
        // tiles and audio.
        if (streamId == null) {
            listener?.onVideoStreamError("background stream", AMPError.createByFFmpegError(415, AMPError.FFMPEG_CANNOT_OPEN_CODEC))
            Log.w(TAG, "Next background stream is null")
            return
        }
        val backgroundStream = backgroundStreams[streamId]!!
        // Ids are compared ignoring case here, but case-sensitively in updateStream.
        if (currentBackgroundStream == null || !currentBackgroundStream.equals(streamId, true)) {
            if (currentBackgroundStream != null) {
                toBeTurnOffStreams.add(currentBackgroundStream!!)
            }
            toBeTurnOnStreams.add(streamId)
            currentBackgroundStream = streamId

            if (backgroundStream != null) {
                // Background URLs carry the time window but never the ",l" attribute.
                backgroundStream.streamUrl = computeStreamUrl(baseUrl, backgroundStream.contentUrl, playerTime, true, null)
            }

            // Recorded before tiles run so their timeChanged check compares against this start.
            previousRequestedTime= playerTime
            listener?.onShouldStartStream(backgroundStream, previousRequestedTime)

            listener?.onTileStreamLoading()
            listener?.onVideoStreamWillStart(backgroundStream)
            player.addVideoStream(backgroundStream, playerTime)
            player.play(streamId)
        }

        // tiled streams
        if (isHDSMSupported) {
            // A null result (no tiles configured, or too many visible) stops all tiles. An empty
            // set also stops them.
            val tileStreamIds = getTiles(screenSize, contentRect, contentOffset)
            if (tileStreamIds != null) {
                if (tileStreamIds.size == 0) {
                    synchronized(currentStreams) {
                        currentStreams.apply {
                            forEach {
                                val stream = tiledStreams[it]
                                listener?.onShouldStopStream(stream)
                                player.stop(it)
                            }
                        }
                    }
                    currentStreams.clear()
                } else {
                    // Set differences: with current {a, b} and visible {b, c}, c is started, a is
                    // stopped and b keeps playing untouched.
                    val streamsToStart = HashSet<String>()
                    streamsToStart.addAll(tileStreamIds)
                    val streamsToStop = HashSet<String>()
                    streamsToStop.addAll(currentStreams)
                    streamsToStart.removeAll(currentStreams)
                    streamsToStop.removeAll(tileStreamIds)
                    streamsToStart.apply {
                        forEach {
                            // True when the player time moved since the last background start,
                            // which only happens if the background did not restart in this pass.
                            val timeChanged = previousRequestedTime != playerTime
                            val stream = tiledStreams[it]!!
                            val attributes = if (timeChanged) ",l" else null
                            if (stream != null) {
                                stream.streamUrl = computeStreamUrl(baseUrl, stream.contentUrl, playerTime, true, attributes)
                            }
                            // Each started tile stays pending until updateStream sees it
                            // STREAMING.
                            toBeTurnOnStreams.add(it)
                            listener?.onShouldStartStream(stream, playerTime)
                            listener?.onVideoStreamWillStart(stream)
                            player.addVideoStream(stream, playerTime)
                            player.play(stream!!.id)
                        }
                    }
                    streamsToStop.apply {
                        forEach {
                            // A stopped tile must not keep onTileStreamPlaying from firing.
                            toBeTurnOnStreams.remove(it)
                            listener?.onShouldStopStream(tiledStreams[it])
                            player.stop(it)
                        }
                    }
                    // Becomes the set getTiles returned, ready for the next diff.
                    currentStreams = tileStreamIds
                    // Loading is signalled only when this pass left some tile pending.
                    if (toBeTurnOnStreams.size > 0) {
                        listener?.onTileStreamLoading()
                    }
                }
            } else {
                synchronized(currentStreams) {
                    currentStreams.apply {
                        forEach {
                            listener?.onShouldStopStream(tiledStreams[it])
                            player.stop(it)
                        }
                    }
                }
                currentStreams.clear()
            }
        } else {
            Log.i(TAG, "HDSM Not supported")
        }
        // audio stream
        synchronized(audioStreams) {
            audioStreams.apply {
                for ((_, audioStream) in this.entries) {
                    audioStream.streamUrl = computeStreamUrl(baseUrl, audioStream.contentUrl, playerTime, true, null)
                    listener?.onAudioStreamWillStart(audioStream)
                    player.addAudioStream(audioStream, playerTime)
                    if (shouldStartAudio) {
                        player.play(audioStream.id)
                    }
                }
            }
        }
    }

    /**
     * Resets all stream state and stores a copy() of each track split into background or tile
     * maps. rotation is set to UNKNOWN so the first OPENED stream's rotation counts as first and
     * schedules a start pass, and currentBackgroundStream is cleared so that pass restarts the
     * background.
     */
    override fun setupStreams(videoTracks: MutableList<AMPVideoStream>,
                              audioTracks: MutableList<AMPAudioStream>, resolution: Size) {
        tiledStreams.clear()
        backgroundStreams.clear()
        audioStreams.clear()
        rotation = AMPRotation.UNKNOWN
        currentBackgroundStream = null
        currentStreams.clear()
        fullResolution = resolution

        for (stream in videoTracks) {
            if (stream.isBackgroundStream) {
                backgroundStreams[stream.id] = stream.copy(
                    stream.id, stream.contentUrl, stream.downloader,
                        stream.codec, stream.rotation, stream.resolution,
                        stream.rect, stream.roi, stream.isBackgroundStream
                )
            } else {
                // Runs before the tile is stored, on the unrotated rect.
                configMinDisplayTileSize(stream)
                tiledStreams[stream.id] = stream.copy(
                    stream.id, stream.contentUrl, stream.downloader,
                        stream.codec, stream.rotation, stream.resolution,
                        stream.rect, stream.roi, stream.isBackgroundStream
                )
            }
        }

        for (stream in audioTracks) {
            audioStreams[stream.id] = stream.copy(
                stream.id, stream.contentUrl, stream.codec,
                    stream.audioSamplingRate, stream.track
            )
        }
        // The player is given the new order right away, before any stream starts.
        drawOrder = configDrawOrders(backgroundStreams.values, tiledStreams)
        player.drawOrder = drawOrder
    }

    /**
     * Grows each side by half of percent of the width (used for both axes) and clamps to bounds.
     * Example: (0, 0, 1, 1) with 20 gives a step of 0.1, so (-0.1, -0.1, 1, 1) after clamping.
     */
    fun RectF.expand(percent: Float, bounds: RectF = RectF(-1f, -1f, 1f, 1f)): RectF {
        val exp = RectF(this)
        val hpercent = percent / 100f / 2
        val widthSize = width() * hpercent
        exp.left -= widthSize
        exp.left = exp.left.coerceAtLeast(bounds.left)
        exp.right += widthSize
        exp.right = exp.right.coerceAtMost(bounds.right)
        exp.top -= widthSize
        exp.top = exp.top.coerceAtLeast(bounds.top)
        exp.bottom += widthSize
        exp.bottom = exp.bottom.coerceAtMost(bounds.bottom)
        return exp
    }

    /**
     * A rect replaces the current minimum only if it is no wider and no taller; a narrower but
     * taller tile leaves it unchanged.
     */
    private fun configMinDisplayTileSize(stream: AMPVideoStream) {
        val rect = stream.rect

        if (minDisplayTileSize == null) {
            minDisplayTileSize = rect
            return
        }
        if (glWidth(rect) <= glWidth(minDisplayTileSize!!) && glHeight(rect) <= glHeight(minDisplayTileSize!!)) {
            minDisplayTileSize = rect
        }
    }

    private fun configDrawOrders(backgroundStream: MutableCollection<AMPVideoStream>,
                                 tiledStream: MutableMap<String, AMPVideoStream>): ArrayList<String> {
        val drawOrder = ArrayList<String>()
        // sorted() uses AMPVideoStream's natural ordering; tile ids follow in map iteration order.
        for (stream in backgroundStream.sorted()) {
            drawOrder.add(stream.id)
        }
        drawOrder.addAll(tiledStream.keys)
        return drawOrder
    }

    /**
     * A null playerTime becomes 0, which makes computeStreamUrl leave out every time parameter.
     */
    override fun onViewMatrixUpdated(scale: Float, contentRect: RectF, contentOffset: PointF, playerTime: Long?, shouldStartAudio: Boolean) {
        scaleValue = scale
        this.contentRect = contentRect
        this.contentOffset = contentOffset
        this.playerTime = playerTime ?: 0
        this.shouldStartAudio = shouldStartAudio
        attemptStreamStarting()
    }

    /**
     * Rotates each stream's roi, rebuilds its vertex rect, recomputes minDisplayTileSize from
     * background and tile rects together, and swaps fullResolution for quarter turns, e.g.
     * 1920x1080 at R90 becomes 1080x1920. A repeated rotation returns early.
     */
    private fun rotateStreams(rotation: AMPRotation) {
        if (this.rotation == rotation) {
            return
        }
        // first time calling rotation method
        val firstTime =  AMPRotation.UNKNOWN == this.rotation
        this.rotation = rotation
        var minDpySize: RectF? = null
        val fullWidth = when (rotation) {
            AMPRotation.R90, AMPRotation.R270 -> fullResolution.height
            else -> fullResolution.width
        }
        val fullHeight = when (rotation) {
            AMPRotation.R90, AMPRotation.R270 -> fullResolution.width
            else -> fullResolution.height
        }

        backgroundStreams.values.forEach {
            val newRoi = it.roi.rotate(rotation)
            val rect = AMPUtil.roiToVertex(newRoi)
            if (minDpySize == null || (glWidth(rect) <= glWidth(minDpySize!!) && glHeight(rect) <= glHeight(minDpySize!!))) {
                minDpySize = rect
            }
            it.rect = rect
            it.roi = newRoi
        }
        tiledStreams.values.forEach {
            val newRoi = it.roi.rotate(rotation)
            val rect = AMPUtil.roiToVertex(newRoi)
            if (minDpySize == null || (glWidth(rect) <= glWidth(minDpySize!!) && glHeight(rect) <= glHeight(minDpySize!!))) {
                minDpySize = rect
            }
            it.rect = rect
            it.roi = newRoi
        }
        fullResolution = Size(fullWidth, fullHeight)

        minDisplayTileSize = minDpySize

        // Only the first rotation after setupStreams schedules a pass, so tiles are chosen with
        // rotated rects.
        if (firstTime) {
            attemptStreamStarting()
        }
    }

    /**
     * quitSafely runs messages already due and drops delayed ones, which ends the stop loop.
     */
    override fun clean() {
        streamSwappingThread.quitSafely()
        listener = null
    }

    /**
     * Maps the visible window into -1..1 content space, with y flipped so top is positive.
     * Example: content width 2000 at left 0, offset x 500 and screen width 1000 give x from -0.5
     * to 0.5.
     */
    private fun getTiles(screenSize: Point, contentRect: RectF, contentOffset: PointF): MutableSet<String>? {
        minDisplayTileSize?.let {
            val left = contentOffset.x - contentRect.left
            val top = contentOffset.y - contentRect.top
            val ratioLeft = (left / contentRect.width()) * 2 - 1
            val ratioTop = 1 - (top / contentRect.height()) * 2
            val ratioRight = (left + screenSize.x) / contentRect.width() * 2 - 1
            val ratioBottom = 1 - (top + screenSize.y) / contentRect.height() * 2
            val drawRect = RectF(ratioLeft, ratioTop, ratioRight, ratioBottom)
            val drawTiles = HashSet<String>()

            for ((id, stream) in tiledStreams) {
                // Any coordinate above 1 means contentRect is in pixels, so the mapped window is
                // tested against GL tile rects; otherwise contentRect is compared with the roi
                // divided by its fullHeight on every side.
                val intersect = if (contentRect.left > 1 || contentRect.right > 1 || contentRect.top > 1 || contentRect.bottom > 1) {
                    doesIntersectWith(drawRect, stream.rect)
                } else {
                    overlappingArea(contentRect, RectF(
                            stream.roi.left / stream.roi.fullHeight, stream.roi.top / stream.roi.fullHeight,
                            stream.roi.right / stream.roi.fullHeight, stream.roi.bottom / stream.roi.fullHeight))
                }
                if (intersect) {
                    drawTiles.add(id)
                }
            }
            // More than four visible tiles return null, which makes the caller stop all tiles.
            return if (drawTiles.size <= 4) {
                drawTiles
            } else {
                null
            }
        }
        return null
    }

    // assume two rectangles have same rotation and are aligned parallel with x & y axises
    fun overlappingArea(r1: RectF, r2: RectF): Boolean {
        // r1w and r1h are the right and bottom edges. Edges that only touch give zero overlap: (0,
        // 0, 1, 1) and (1, 0, 2, 1) give dx 0, so false.
        val r1w = r1.left + r1.width()
        val r1h = r1.top + r1.height()
        val r2w = r2.left + r2.width()
        val r2h = r2.top + r2.height()
        val dx = Math.max(0f, Math.min(r1w, r2w) - Math.max(r1.left, r2.left))
        val dy = Math.max(0f, Math.min(r1h, r2h) - Math.max(r1.top, r2.top))
        return dx != 0f && dy != 0f
    }

    /**
     * Any start pass not yet run is dropped, so only the latest view state is acted on.
     */
    private fun attemptStreamStarting() {
        handler.apply {
            removeCallbacks(streamStartRunnable)
            postDelayed(streamStartRunnable, TILED_CAMERA_STREAM_SWAP_THRESHOLD)
        }
    }

    /**
     * Other quality values compare each stream's resolution diagonal with the scaled video's
     * diagonal times scale over density. The loop walks streams in reversed natural order and
     * keeps the last one that reaches diag: visited diagonals 3200, 1600 and 800 with diag 1000
     * give the 1600 stream.
     */
    fun getBackgroundStreamId(): String? {
        if (backgroundStreams.isEmpty()) return null
        when (streamQuality) {
            0 -> {
                return backgroundStreams.values.minOrNull()?.id
            }
            2 -> {
                return backgroundStreams.values.maxOrNull()?.id
            }
        }
        val diag = (AMPUtil.getDiagonal(scaledVideoSize) * scaleValue / screenDensity).toDouble()
        val backgroundStreamsList = backgroundStreams.values.sorted().reversed()
        var streamId = "-1"
        for (stream in backgroundStreamsList) {
            if (AMPUtil.getDiagonal(PointF(stream.resolution.width.toFloat(), stream.resolution.height.toFloat())) >= diag) {
                streamId = stream.id
            }
        }
        // "-1" means no stream reached diag, so the largest by natural order is used.
        if (streamId.equals("-1", false)) { // pick highest res bkg
            return backgroundStreams.values.maxOrNull()?.id
        }
        return streamId
    }

    /**
     * The result is true when rect and other overlap, with edges inclusive. Both rects use GL
     * coordinates, where top is above bottom.
     */
    private fun doesIntersectWith(rect: RectF, other: RectF): Boolean {
        // check if one of parent rectangle's corner is located inside tile rectangle
        if (rect.left >= other.left && rect.left <= other.right && (
                        rect.top <= other.top && rect.top >= other.bottom || rect.bottom <= other.top && rect.bottom >= other.bottom)) {
            // The window's left edge lies within the tile's x range, with its top or bottom edge
            // within the tile's y range.
            return true
        }

        // The x ranges overlap and the y ranges overlap, which also catches a window that fully
        // contains the tile.
        if (rect.left <= other.right && rect.right >= other.left && rect.bottom <= other.top && rect.top >= other.bottom) {
            return true
        }

        return(rect.right >= other.left && rect.right <= other.right && (
                rect.top <= other.top && rect.top >= other.bottom || rect.bottom <= other.top && rect.bottom >= other.bottom))
    }

    /**
     * GL width; positive when right lies right of left.
     */
    private fun glWidth(rect: RectF): Float {
        return rect.right - rect.left
    }

    /**
     * GL height is top minus bottom because top is above bottom.
     */
    private fun glHeight(rect: RectF): Float {
        return rect.top - rect.bottom
    }

    /**
     * With a nonzero time the URL gets "&t=" with the media timestamp, then the optional
     * attribute, then t_min and t_max REQUEST_THRESH_MS either side when useThreshold is set.
     */
    private fun computeStreamUrl(baseurl: String, contenturl: String, time: Long?, useThreshold: Boolean, comma: String?): String {
        if (time == null || 0L == time) {
            return baseUrl + contenturl
        }
        val sb = StringBuilder()
        sb.append("&t=").append(AMPGLUtil.getMediaTimeStamp(time))
        if (comma != null) {
            sb.append(comma)
        }
        if (useThreshold) {
            val maxTime = AMPGLUtil.getMediaTimeStamp(time + RecordedVideo.REQUEST_THRESH_MS)
            val minTime = AMPGLUtil.getMediaTimeStamp(time - RecordedVideo.REQUEST_THRESH_MS)
            sb.append("&t_min=").append(minTime).append("&t_max=").append(maxTime)
        }
        return baseurl + contenturl + sb
    }
    /**
     * Image output callbacks are ignored by this controller.
     */
    override fun updateImage(time: Long, stream: AMPStream, imageOutput: ImageOutput) {}
}
