/*
 * Turns a tiled stream manifest into the video and audio stream descriptions a player renders.
 * Streams whose tag starts with TILE_TERTIARY become full-frame background streams, and every
 * other stream becomes a tile placed by its region in GL coordinates from -1 to 1. update rebuilds
 * every collection into locals, swaps them in and resets rotation to R0, while rotate rebuilds
 * only the tile map from the unrotated copy. Callers then use getBackgroundStreamId to pick a
 * background stream for a quality level and getTiles to find the tiles covering the view port,
 * with setScaledVideoSize feeding the former.
 */
package com.obtetra.acc_mobile.player

import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.util.Size
import com.obtetra.acc_mobile.utils.Util
import com.obtetra.libampplayer.AMPEntity.AMPROI
import com.obtetra.libampplayer.AMPEntity.AMPRotation
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream
import java.util.concurrent.ConcurrentHashMap

/**
 * When shouldUseContentUrl is true, each built stream also gets its URI as streamUrl; otherwise
 * streamUrl stays null.
 */
class HDSMDisplayInfo(manifest: TiledStreamManifest, private var screenDensity: Float,
    val shouldUseContentUrl: Boolean)
{
    private lateinit var manifest: TiledStreamManifest
    /**
     * Rect of the tile used as the size limit in getTiles; null while the manifest has no tile
     * streams, which turns tiling off.
     */
    private var minDisplayTileSize: RectF? = null
    var rotation: AMPRotation = AMPRotation.R0
    /**
     * Manifest maxWidth by maxHeight, swapped by rotate for R90 and R270.
     */
    var fullResolution = Size(0,0)

    // Background stream IDs (in sorted order) followed by the tile stream IDs.
    private var drawOrder: ArrayList<String> = arrayListOf()

    // Tile streams as built from the manifest, before any rotation.
    private var originalDisplayTileStreams: MutableMap<String, AMPVideoStream> = ConcurrentHashMap()

    // Post rotation tile manifest map
    private var displayTileStreams: MutableMap<String, AMPVideoStream> = ConcurrentHashMap()

    // Ordered list of background streams with the lowest being index 0, and highest being the last.
    private var displayBackgroundStreams: ArrayList<AMPVideoStream> = arrayListOf()

    private var displayAudioStreams: MutableMap<String, AMPAudioStream> = ConcurrentHashMap()

    /**
     * Feeds the size match in getBackgroundStreamId; stays at 1 by 1 until setScaledVideoSize is
     * called.
     */
    private var scaledVideoSize = PointF(1f, 1f)

    init {
        fullResolution = Size(0,0)
        update(manifest)
    }

    /**
     * Replaces all stream state; tiles go back to their unrotated rects.
     */
    fun update(manifest: TiledStreamManifest) {
        this.manifest = manifest
        setupForHDSMCamera()
        // Must follow the rebuild: rotate returns early when the rotation is unchanged, so keeping
        // an old value would turn a later rotate to that value into a no-op on the fresh R0 rects.
        rotation = AMPRotation.R0
    }

    private fun setupForHDSMCamera() {
        val drawOrder: ArrayList<String> = arrayListOf()
        val displayBackgroundStreams: ArrayList<AMPVideoStream> = arrayListOf()
        val displayTileStreams: HashMap<String, AMPVideoStream> = hashMapOf()
        val displayAudioStreams: HashMap<String, AMPAudioStream> = hashMapOf()

        fullResolution = Size( manifest.maxWidth, manifest.maxHeight)
        minDisplayTileSize = null

        for ((_, tiledStream) in manifest.mTiledStreams) {
            val x = tiledStream.mTiledStreamInfo.x
            val y = tiledStream.mTiledStreamInfo.y
            val width = tiledStream.mTiledStreamInfo.width
            val height = tiledStream.mTiledStreamInfo.height
            val fullWidth = tiledStream.mTiledStreamInfo.maxWidth
            val fullHeight = tiledStream.mTiledStreamInfo.maxHeight
            val roi = AMPROI(0f, x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat(), fullWidth.toFloat(), fullHeight.toFloat())

            // Throws if a stream has no tag; the tag alone decides background versus tile.
            val backgroundStream = tiledStream.mTag!!.startsWith("TILE_TERTIARY")

            val displayBackgroundTile: AMPVideoStream
            if (backgroundStream) {
                displayBackgroundTile = AMPVideoStream(
                    name = tiledStream.mStreamId!!,
                    contentUrl = tiledStream.mUri.toString(),
                    streamUrl = null,
                    codecs = null,
                    rotation = AMPRotation.R0,
                    resolution = Size(tiledStream.mWidth, tiledStream.mHeight),
                    rect = fullVertex(),
                    roi = roi,
                    isBackgroundStream = true)
                if (shouldUseContentUrl) {
                    displayBackgroundTile.streamUrl = tiledStream.mUri.toString()
                }
                displayBackgroundStreams.add(displayBackgroundTile)
            } else {
                val displayTile = AMPVideoStream(
                    name = tiledStream.mStreamId!!,
                    contentUrl = tiledStream.mUri.toString(),
                    streamUrl = null,
                    codecs = null,
                    rotation = AMPRotation.R0,
                    resolution = Size(tiledStream.mWidth, tiledStream.mHeight),
                    rect = roiToVertex(roi),
                    roi = roi,
                    isBackgroundStream = false)
                if (shouldUseContentUrl) {
                    displayTile.streamUrl = tiledStream.mUri.toString()
                }

                // A tile replaces the current limit only if it is no wider and no taller in GL
                // units, so a tile narrower but taller leaves the limit unchanged and the result
                // can depend on map order.
                if (minDisplayTileSize == null) {
                    minDisplayTileSize = displayTile.rect
                } else if (displayTile.rect.glWidth() <= minDisplayTileSize!!.glWidth() &&
                    displayTile.rect.glHeight() <= minDisplayTileSize!!.glHeight()) {
                    minDisplayTileSize = displayTile.rect
                }
                displayTileStreams[displayTile.id] = displayTile
            }
        }

        // Uses AMPVideoStream's own ordering; getLowestResolutionStreamId and
        // getHighestResolutionStreamId read the first and last entries of this order.
        displayBackgroundStreams.sort()
        for (i in 0 until  displayBackgroundStreams.size) {
            drawOrder.add(displayBackgroundStreams[i].id)
        }
        drawOrder.addAll(displayTileStreams.keys)

        for ((_, audioStream) in manifest.mAudioStream) {
            val audioTile = AMPAudioStream(
                name = audioStream.mId,
                contentUrl = audioStream.mUri.toString(),
                streamUrl = null,
                codecs = audioStream.mCodec,
                bitRate = audioStream.mBitrate,
                trackKind = AMPAudioStream.TRACK.CAMERA_MICROPHONE
            )
            displayAudioStreams[audioTile.id] = audioTile
        }

        // Fields are assigned only after everything is built, so readers see either the old
        // collections or the complete new ones.
        this.drawOrder = drawOrder
        this.displayBackgroundStreams = displayBackgroundStreams
        // Both fields point at the same map until rotate gives displayTileStreams a new one.
        this.originalDisplayTileStreams = displayTileStreams
        this.displayTileStreams = displayTileStreams
        this.displayAudioStreams = displayAudioStreams
    }

    fun getCameraStreams(): List<AMPVideoStream> {
        val videoStreams = arrayListOf<AMPVideoStream>()
        videoStreams.addAll(displayBackgroundStreams)
        videoStreams.addAll(displayTileStreams.values)
        return videoStreams
    }

    /**
     * Background streams are searched before tiles, so a background stream wins if both share an
     * id.
     */
    fun getCameraStream(id: String): AMPVideoStream? {
        return displayBackgroundStreams.find { it.id ==  id } ?: displayTileStreams.values.find { it.id ==  id }
    }

    /**
     * Looks only among background streams; tile ids return null.
     */
    fun getTiledStream(id: String): AMPVideoStream? {
        for (displayBackgroundTile in displayBackgroundStreams) {
            if (displayBackgroundTile.id == id) {
                return displayBackgroundTile
            }
        }
        return null
    }

    fun getAudioStreams(): List<AMPAudioStream> {
        val audioStreams = arrayListOf<AMPAudioStream>()
        audioStreams.addAll(displayAudioStreams.values)
        return audioStreams
    }

    fun hasBackgroundStream() = displayBackgroundStreams.isNotEmpty()

    fun getBackgroundStreamIdsAscending(): List<String> {
        if (displayBackgroundStreams.isEmpty()) {
            return arrayListOf()
        } else {
            // Each background stream finds itself by id, so this sorts by its own area; a null
            // area sorts first.
            return  displayBackgroundStreams.sortedBy{ it -> getTiledStream(it.id)?.area }.map { it.id }
        }
    }

    fun getBackgroundStreamIdsDescending(): List<String> {
        if (displayBackgroundStreams.isEmpty()) {
            return arrayListOf()
        } else {
            return  displayBackgroundStreams.sortedByDescending{ it -> getTiledStream(it.id)?.area }.map { it.id }
        }
    }

    /**
     * Quality 0 picks the first background stream in sorted order, 2 the last, and any other value
     * the first stream big enough for the scaled video.
     */
    fun getBackgroundStreamId(contentRect: RectF, screenScale: Float, streamQuality: Int): String? {
        if (displayBackgroundStreams.isEmpty()) {
            return null
        }
        when (streamQuality) {
            0 -> {
                return getLowestResolutionStreamId()
            }

            // 2 would be HIGH resolution
            2 -> {
                return getHighestResolutionStreamId()
            }

            else -> {
                // Any other quality tries to find the most appropriate resolution
                // for the background stream.
                // Find a stream that would work for the end result
                val displayPortSize = Util.getDiagonal(scaledVideoSize)
                // Example: if the scaled-size diagonal is 1250 and screenScale is 2, the target is
                // 2500; streams with diagonals 1500, 3000 and 6000 yield the 3000 one.
                val desiredVideoStream = displayPortSize * screenScale
                // -1 marks that no stream has matched yet, so only the first stream reaching the
                // target is kept.
                var streamId: String? = "-1"
                displayBackgroundStreams.forEach { stream ->
                    val streamSize = Util.getDiagonal(PointF(stream.resolution.width.toFloat(),
                        stream.resolution.height.toFloat()))
                    if (streamId == "-1" && streamSize >= desiredVideoStream) {
                        streamId = stream.id
                    }
                }
                // If no stream is large enough, the last one in the list is used.
                if (streamId == "-1") {
                    streamId = displayBackgroundStreams.last().id
                }

                return streamId
            }
        }
    }

    /**
     * Returns the ids of tiles to draw over the background, or null when the background alone
     * should be shown.
     */
    fun getTiles(
        viewPortSize: Point,
        displayRect: RectF,
        contentOffset: PointF,
        zoomScale: Float,
        streamQuality: Int
    ): MutableSet<String>? {
        
        var displayTiles: MutableSet<String>? = null
        // Quality 0 or a manifest without tiles always gives null.
        if (streamQuality != 0 && minDisplayTileSize != null) {
            // Calculate the area to fill
            val relativeLeft = contentOffset.x - displayRect.left
            // The fill rect maps pixels to GL x from -1 at displayRect's left to 1 at its right,
            // and y from 1 at its top to -1 at its bottom; e.g. left 0, width 2000, offset x 500
            // and view port width 500 give x from -0.5 to 0.
            val relativeTop = contentOffset.y - displayRect.top

            // Work out the GL coordinates for the pinch rect
            val fillRect = RectF(2f * relativeLeft / displayRect.width() - 1f,
                1f - 2f * relativeTop / displayRect.height(),
                2f * (relativeLeft + viewPortSize.x) / displayRect.width() - 1f,
                1f - 2f * (relativeTop + viewPortSize.y) / displayRect.height())

            // Tiles are only used when the pinch rectangle is no larger than the smallest tile.
            if (fillRect.glWidth() > minDisplayTileSize!!.glWidth() || fillRect.glHeight() > minDisplayTileSize!!.glHeight()) {
                // A view port larger than the smallest tile in either GL dimension is zoomed out
                // too far for tiles.
                return null
            }

            // Can come back empty when no tile meets the fill rect; an empty set is returned, not
            // null.
            val tiles = mutableSetOf<String>()
            displayTileStreams.forEach { (id, displayTileStream) ->
                if (fillRect.doesIntersectWith(displayTileStream.rect)) {
                    tiles.add(id)
                }
            }
            // Guard against bizarre tiles and a big visible region which would
            // produce a large number of tiles.
            if (tiles.size <= 4) {
                // Five or more matching tiles leave displayTiles null.
                displayTiles = tiles
            }
        }

        return displayTiles
    }

    /**
     * Returns the live list; update replaces it, so a held reference goes stale.
     */
    fun getDrawOrder(): ArrayList<String> {
        return drawOrder
    }

  /**
   * Background streams keep their full-frame rect and are not rotated; only tiles are rebuilt.
   */
  fun rotate(rotation: AMPRotation) {
        if (this.rotation == rotation) {
            return
        }
        this.rotation = rotation

        var newDisplayTileStreams = hashMapOf<String, AMPVideoStream>()
        var minTileSize: RectF? = null

        val width: Int
        val height: Int
        // Quarter turns swap width and height for fullResolution.
        when(rotation) {
            AMPRotation.R90,
            AMPRotation.R270 -> {
                width = manifest.maxHeight
                height = manifest.maxWidth
            }
            else -> {
                width = manifest.maxWidth
                height = manifest.maxHeight
            }
        }

        // Rotating from the unrotated originals each time keeps turns from stacking, so R90 then
        // R180 gives R180, not R270.
        this.originalDisplayTileStreams.forEach { entry ->
            val videoTile = entry.value
            val roi = videoTile.roi.rotate(rotation)
            val rect = roiToVertex(roi)
            // Same limit rule as in setup, recomputed because rotated rects change shape.
            minTileSize = when {
                minTileSize == null -> rect
                rect.glWidth() <= minTileSize!!.glWidth() && rect.glHeight() <= minTileSize!!.glHeight() -> rect
                else -> minTileSize
            }
            newDisplayTileStreams[videoTile.id] = AMPVideoStream(
                name = videoTile.id,
                contentUrl = videoTile.contentUrl,
                streamUrl = videoTile.streamUrl,
                codecs = null,
                rotation = rotation,
                resolution = videoTile.resolution,
                rect = rect,
                roi = roi,
                isBackgroundStream = videoTile.isBackgroundStream
            )
        }
        // originalDisplayTileStreams is left alone so later turns still start from R0.
        this.displayTileStreams = newDisplayTileStreams
        this.fullResolution = Size(width, height)
        this.minDisplayTileSize = minTileSize
    }

    fun setScaledVideoSize(size: PointF) {
        scaledVideoSize = size
    }

    /**
     * Null when there are no background streams.
     */
    fun getLowestResolutionStreamId(): String? = displayBackgroundStreams.firstOrNull()?.id

    private fun getHighestResolutionStreamId(): String? = displayBackgroundStreams.lastOrNull()?.id

    /**
     * Maps a region in pixels of its full frame to GL coordinates, with y flipped so the top is
     * positive.
     */
    private fun roiToVertex(roi: AMPROI): RectF {
        // The ROI returned will be in the original size
        // but for rendering we need to phrase it wrt to a
        // rotated frame.
        val relativeFullWidth = roi.fullWidth
        val relativeFullHeight = roi.fullHeight
        val fractionLeft = roi.left
        val fractionTop = roi.top
        val fractionWidth = roi.width
        val fractionHeight = roi.height

        // Example: fullWidth 4000, left 1000 and width 1000 give left (2000 - 4000) / 4000 = -0.5
        // and right (4000 - 4000) / 4000 = 0; fullHeight 3000, top 0 and height 1500 give top 1
        // and bottom 0.
        val left = (fractionLeft * 2.0f - relativeFullWidth) / relativeFullWidth
        val top = (relativeFullHeight - fractionTop * 2.0f) / relativeFullHeight
        val right = ((fractionLeft + fractionWidth) * 2.0f - relativeFullWidth) / relativeFullWidth
        val bottom = (relativeFullHeight - (fractionTop + fractionHeight) * 2.0f) / relativeFullHeight
        return RectF(left, top, right, bottom)
    }

    /**
     * Covers the whole GL frame; every background stream is drawn over it.
     */
    private fun fullVertex(): RectF {
        return RectF(-1f, 1f, 1f, -1f)
    }

    /**
     * Pairs a tiled stream with its GL rect and URL, ordered by the size of the stream's width and
     * height.
     */
    class HDSMDisplayTile(
        var id: String,
        var tiledStream: TiledStream,
        var rect: RectF,
        var url: String
    ) : Comparable<HDSMDisplayTile> {

        /**
         * Orders by Util.getDiagonal of the stream's width and height, so streams of equal size
         * compare as 0.
         */
        override fun compareTo(other: HDSMDisplayTile): Int {
            val selfArea = Util.getDiagonal(PointF(this.tiledStream.mWidth.toFloat(),
                this.tiledStream.mHeight.toFloat()))
            val otherArea = Util.getDiagonal(PointF(other.tiledStream.mWidth.toFloat(),
                other.tiledStream.mHeight.toFloat()))
            return when {
                selfArea > otherArea -> 1
                selfArea < otherArea -> -1
                else -> 0
            }
        }
    }

    companion object {
        const val TAG = "HDSMDisplayInfo"
    }
}

/**
 * Gives 12 floats, x, y and z for four corners, with z always 0.
 */
fun RectF.toVertex(): FloatArray {
    val vertex = floatArrayOf(
        right, top, 0.0f,  // top right
        left, top, 0.0f,  // top left
        right, bottom, 0.0f,  // bottom right
        left, bottom, 0.0f,  // bottom left
    )
    return vertex
}

/**
 * True only when one of this rect's four corners lies within other, edges included; uses GL
 * orientation where top is greater than bottom.
 */
fun RectF.doesIntersectWith(other: RectF): Boolean {
    if (this.left >= other.left && this.left <= other.right && (this.top <= other.top && this.top >= other.bottom || this.bottom <= other.top && this.bottom >= other.bottom)) {
        return true
    }
    if (this.right >= other.left && this.right <= other.right && (this.top <= other.top && this.top >= other.bottom || this.bottom <= other.top && this.bottom >= other.bottom)) {
        return true
    } else {
        return false
    }
}

/**
 * Positive when right is greater than left; a full frame gives 2.
 */
fun RectF.glWidth(): Float {
    return this.right - this.left
}

/**
 * GL y grows upward, so top minus bottom is positive for a rect built from roiToVertex.
 */
fun RectF.glHeight(): Float {
    return this.top - this.bottom
}
