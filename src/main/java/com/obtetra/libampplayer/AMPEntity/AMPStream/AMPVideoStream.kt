/*
 * Video entry on top of AMPStream that adds a relative rectangle, a region of interest and a
 * background flag. Streams order by the diagonal of their resolution, so sorting puts smaller
 * frames first, and area gives the pixel count. Both constructors send a blank streamUrl to the
 * base, and the secondary one fills it in afterwards.
 */
package com.obtetra.libampplayer.AMPEntity.AMPStream

import android.graphics.PointF
import android.graphics.RectF
import android.util.Size

import com.obtetra.libampplayer.AMPEntity.AMPROI
import com.obtetra.libampplayer.AMPEntity.AMPRotation
import com.obtetra.libampplayer.AMPSource.AMPSourceStreamDownloader

import kotlin.math.pow
import kotlin.math.sqrt

class AMPVideoStream(
    id: String,
    url: String,
    downloader: AMPSourceStreamDownloader? = null,
    codec: String? = null,
    rotation: AMPRotation,
    streamResolution: Size,
    relativeStreamVertex: RectF,
    var roi: AMPROI,
    var isBackgroundStream: Boolean = false
) : AMPStream(id, url, "", codec, rotation, streamResolution, downloader), Comparable<AMPVideoStream> {
    var rect: RectF = relativeStreamVertex

    /**
     * A null streamUrl becomes ""; downloader starts null.
     */
    constructor(name: String, contentUrl: String, streamUrl: String?, codecs: String?, rotation: AMPRotation,
                resolution: Size, roi: AMPROI, rect: RectF, isBackgroundStream: Boolean
    ) : this(name, contentUrl, null, codecs, rotation, resolution, rect, roi, isBackgroundStream) { this.streamUrl = streamUrl ?: "" }

    /**
     * For example, 1920x1080 gives 2073600.
     */
    val area: Int
        get() = resolution.width * resolution.height

    /**
     * Uses diagonals, not areas: 1920x1080 gives about 2202.9 and 1280x720 about 1468.6, so the
     * first compares as 1; different sizes with equal diagonals compare as 0.
     */
    override operator fun compareTo(other: AMPVideoStream): Int {
        val first = getDiagonal(PointF(resolution.width.toFloat(), resolution.height.toFloat()))
        val second = getDiagonal(PointF(other.resolution.width.toFloat(), other.resolution.height.toFloat()))
        return if (first > second) 1 else if (first < second) -1 else 0
    }

    fun getDiagonal(point: PointF): Double {
        return sqrt(point.x.toDouble().pow(2) + point.y.toDouble().pow(2))
    }

    /**
     * Unlike the audio copy, this keeps the given downloader, but the result's streamUrl is blank.
     */
    fun copy(
        id: String,
        url: String,
        downloader: AMPSourceStreamDownloader?,
        codec: String?,
        rotation: AMPRotation,
        resolution: Size,
        rect: RectF,
        roi: AMPROI,
        isBackgroundStream: Boolean = false
    ): AMPVideoStream {
        return AMPVideoStream(
            id, url, downloader, codec,
            rotation, resolution, rect, roi, isBackgroundStream
        )
    }
}
