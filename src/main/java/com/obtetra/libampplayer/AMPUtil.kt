/*
 * Stateless helpers shared by the player's stages. parseMPD turns manifest text into MPDInfo,
 * configureTileStreamROI turns its SRD strings into ROIs, and roiToVertex places those ROIs in GL
 * space. The codec checks compare representation and frame sizes with what the device's decoders
 * accept. The YUV routines copy decoder buffers or Image planes into AMPVideoFrame objects, and
 * the image-polling helpers build the stream and requests for still images.
 * computeFishEyeVisibleRect reverses the dome mapping to find which part of a fisheye picture is
 * on screen. Nothing is cached between calls, so videoDimenSupported queries the codec list afresh
 * each time.
 */
package com.obtetra.libampplayer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.RectF
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.opengl.Matrix
import android.os.Build
import android.util.Size
import android.util.SizeF
import com.obtetra.acc_mobile.utils.Util
import com.obtetra.libampplayer.AMPContainer.AMPVideoFrame
import com.obtetra.libampplayer.AMPEntity.AMPROI
import com.obtetra.libampplayer.AMPEntity.AMPRotation
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream
import com.obtetra.libampplayer.AMPModel.AdaptationSetInfo
import com.obtetra.libampplayer.AMPModel.MPDInfo
import com.obtetra.libampplayer.AMPModel.PeriodInfo
import com.obtetra.libampplayer.AMPModel.RepresentationInfo
import com.obtetra.libampplayer.AMPModel.RoleInfo
import com.obtetra.libampplayer.AMPModel.SupplementalPropertyInfo
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.ImageSnapshotRequest
import com.obtetra.libampplayer.AMPPlayerView.AMPGLUtil
import org.joda.time.DateTime
import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Helpers of the player: MPD parsing, ROI and tile maths, image-polling requests and YUV copies.
 */
object AMPUtil {

    /**
     * Radius of the sphere, centred on the origin, that the fisheye picture is mapped onto. Eye
     * positions from the inverse matrix are measured against it, and hit points are divided by it
     * so the angle maths runs on a unit sphere.
     */
    private const val DOME_RADIUS = 5.0

    /**
     * Reads the MPD text into MPDInfo. Missing attributes become empty strings; malformed XML
     * throws.
     */
    @JvmStatic
    fun parseMPD(xml: String): MPDInfo {
        // The factory keeps its defaults, so tag names are compared with any namespace prefix
        // included.
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
        val mpd = document.documentElement
        if (mpd.tagName != MPDConstants.MPD_Key) throw IllegalArgumentException("Not an MPD: " + mpd.tagName)
        val periodInfos = ArrayList<PeriodInfo>()
        // Only direct children are walked at each level, so Period must sit right under the root
        // and AdaptationSet right under Period.
        for (period in children(mpd, MPDConstants.Period_Key)) {
            val adaptationSets = ArrayList<AdaptationSetInfo>()
            for (set in children(period, "AdaptationSet")) {
                val info = AdaptationSetInfo()
                // Only the first Role child is read; further ones are ignored.
                children(set, MPDConstants.Role_Key).firstOrNull()?.let {
                    info.roleInfo = RoleInfo(it.getAttribute(MPDConstants.SchemeIdUri_Key), it.getAttribute(MPDConstants.Value_Key))
                }
                for (property in children(set, MPDConstants.SupplementalProperty_Key)) {
                    val scheme = property.getAttribute(MPDConstants.SchemeIdUri_Key)
                    // Properties are stored by type. A later property of the same type replaces an
                    // earlier one, and all unrecognised schemes share the single UNKNOWN entry.
                    val type = when (scheme) {
                        MPDConstants.SRD_Value -> SupplementalPropertyInfo.TYPE.SRD
                        MPDConstants.Rotation_Value -> SupplementalPropertyInfo.TYPE.ROTATION
                        MPDConstants.AudioTrack_Value -> SupplementalPropertyInfo.TYPE.AUDIO
                        else -> SupplementalPropertyInfo.TYPE.UNKNOWN
                    }
                    info.supplementalPropertiesInfo[type] = SupplementalPropertyInfo(scheme, property.getAttribute(MPDConstants.Value_Key))
                }
                for (rep in children(set, MPDConstants.Representation_Key)) {
                    // A representation may inherit mimeType and codecs from its adaptation set.
                    fun attr(key: String) = rep.getAttribute(key).ifEmpty { set.getAttribute(key) }
                    // Bandwidth, width, height and audioSamplingRate also fall back to the
                    // adaptation set through attr, but the id never does. Only the first child
                    // named by BaseUrl_Key is read, trimmed of surrounding whitespace.
                    info.representationInfos.add(RepresentationInfo(
                        rep.getAttribute(MPDConstants.Id_Key), attr(MPDConstants.Bandwidth_Key),
                        attr(MPDConstants.Width_Key), attr(MPDConstants.Height_Key),
                        attr(MPDConstants.MimeType_Key), attr(MPDConstants.Codecs_Key),
                        attr(MPDConstants.AudioSamplingRate_Key),
                        children(rep, MPDConstants.BaseUrl_Key).firstOrNull()?.textContent?.trim() ?: ""))
                }
                adaptationSets.add(info)
            }
            periodInfos.add(PeriodInfo(adaptationSets))
        }
        return MPDInfo(periodInfos, mpd.getAttribute(MPDConstants.Profile_Key), mpd.getAttribute(MPDConstants.Type_Key),
            mpd.getAttribute(MPDConstants.MinBufferTime_Key), mpd.getAttribute(MPDConstants.AvailibilityStartTime_Key),
            mpd.getAttribute(MPDConstants.AvailibilityEndTime_Key), mpd.getAttribute(MPDConstants.Duration_Key))
    }

    /**
     * Direct element children with exactly this tag name, in document order; filterIsInstance
     * drops text and comment nodes.
     */
    private fun children(parent: Element, name: String): List<Element> {
        val nodes = parent.childNodes
        return (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == name }
    }

    /**
     * SRD value "id,x,y,w,h,W,H" to an ROI in pixels of the full frame.
     */
    @JvmStatic
    fun configureTileStreamROI(srd: String): AMPROI {
        // toFloat throws NumberFormatException on a non-numeric field before the count is checked.
        // Example: "0,960,0,960,540,1920,1080" is the upper-right tile of a 1920x1080 frame.
        val values = srd.split(",").map { it.trim().toFloat() }
        if (values.size != TileInfo.COUNT) throw IllegalArgumentException("Invalid SRD: $srd")
        return AMPROI(values[TileInfo.ID], values[TileInfo.COORDINATE_X], values[TileInfo.COORDINATE_Y],
            values[TileInfo.WIDTH], values[TileInfo.HEIGHT], values[TileInfo.MAX_WIDTH], values[TileInfo.MAX_HEIGHT])
    }

    @JvmStatic
    fun isVideoDimenSupported(max: Size, representation: RepresentationInfo): Boolean {
        // Each side is compared separately and never swapped, so a 1080x1920 portrait stream fails
        // a 1920x1080 limit.
        return representation.width.toInt() <= max.width && representation.height.toInt() <= max.height
    }

    /**
     * Largest size an H.264 decoder of the device accepts, or the default when none is listed.
     */
    @JvmStatic
    fun videoDimenSupported(): Size {
        var width = 0
        var height = 0
        // The width and height maxima are gathered independently across all decoders.
        for (info in MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos) {
            // Encoders, and decoders that do not list the H.264 type, are skipped.
            if (info.isEncoder || !info.supportedTypes.contains(MPDConstants.MimeTypeH264_Value)) continue
            // A codec without video capabilities for the type is skipped too.
            val video = info.getCapabilitiesForType(MPDConstants.MimeTypeH264_Value).videoCapabilities ?: continue
            width = max(width, video.supportedWidths.upper)
            height = max(height, video.supportedHeights.upper)
        }
        // When no usable decoder is found, a maximum stays 0 and the square default applies.
        return if (width == 0 || height == 0)
            Size(MPDConstants.DefaultVideoDimenSupported, MPDConstants.DefaultVideoDimenSupported)
        else Size(width, height)
    }

    /**
     * The whole viewport in GL coordinates, with top 1 and bottom -1 because y points up.
     */
    @JvmStatic
    fun fullVertex(): RectF = RectF(-1f, 1f, 1f, -1f)

    /**
     * ROI in pixels of the full frame to GL coordinates (-1..1, y up).
     */
    @JvmStatic
    fun roiToVertex(roi: AMPROI): RectF {
        // Example: an ROI at left 960, top 0, size 960x540 in a 1920x1080 frame gives left 0, top
        // 1, right 1, bottom 0, the upper-right quadrant. As in fullVertex, top is greater than
        // bottom.
        return RectF(roi.left / roi.fullWidth * 2f - 1f, 1f - roi.top / roi.fullHeight * 2f,
            (roi.left + roi.width) / roi.fullWidth * 2f - 1f, 1f - (roi.top + roi.height) / roi.fullHeight * 2f)
    }

    @JvmStatic
    fun getDiagonal(point: PointF): Double = Util.getDiagonal(point)

    @JvmStatic
    fun getDateTimeFromTimestamp(timestamp: String, format: String): DateTime = Util.getDateTimeFromTimestamp(timestamp, format)

    @JvmStatic
    fun getDurationFromTimestamp(duration: String): Long = Util.getDurationFromTimestamp(duration).toLong()

    /**
     * Media time "yyyyMMdd'T'HHmmss.SSS'Z'" in UTC; null when absent or not parsable.
     */
    @JvmStatic
    fun getDateTimeFromMediaTime(mediaTime: String?): DateTime? {
        if (mediaTime == null) return null
        // Only an IllegalArgumentException from the parse becomes null.
        return try { Util.getDateTimeFromMediaTime(mediaTime) } catch (e: IllegalArgumentException) { null }
    }

    @JvmStatic
    fun getRotationFromString(rotation: String?): AMPRotation {
        // Surrounding whitespace is ignored. Null or any other angle, such as "45", gives UNKNOWN,
        // which AMPGLUtil.getTextCoord2D draws unrotated.
        return when (rotation?.trim()) {
            "0" -> AMPRotation.R0
            "90" -> AMPRotation.R90
            "180" -> AMPRotation.R180
            "270" -> AMPRotation.R270
            else -> AMPRotation.UNKNOWN
        }
    }

    @JvmStatic
    fun fromMediaCodecToDisplayName(mime: String): String {
        // Only AVC and HEVC get display names; any other type comes back unchanged.
        return when (mime) {
            MediaFormat.MIMETYPE_VIDEO_AVC -> "H.264"
            MediaFormat.MIMETYPE_VIDEO_HEVC -> "H.265"
            else -> mime
        }
    }

    @JvmStatic
    fun isVideoSizeSupported(codec: MediaCodec, mime: String, width: Int, height: Int): Boolean {
        // A type without video capabilities, such as an audio type, counts as unsupported.
        val video = codec.codecInfo.getCapabilitiesForType(mime).videoCapabilities ?: return false
        return video.isSizeSupported(width, height)
    }

    @JvmStatic
    fun isImageFormatSupported(image: Image): Boolean {
        // putImageDataInContainer reads three planes as Y, U and V; this check confirms the image
        // has them.
        return image.format == ImageFormat.YUV_420_888 && image.planes.size == 3
    }

    /**
     * Frames covering maxBufferMs, but no more than a quarter of the heap holds.
     */
    @JvmStatic
    fun getCachedFrameCount(width: Int, height: Int, frameMs: Int, maxBufferMs: Int): Int {
        // A frameMs below 1 counts as 1, so the division never sees zero.
        val byDuration = maxBufferMs / max(frameMs, 1)
        // Each frame is counted as an I420 picture of width*height*3/2 bytes.
        val byMemory = (Runtime.getRuntime().maxMemory() / 4 / max(width * height * 3 / 2, 1)).toInt()
        // Example: 1920x1080, 33 ms frames and a 3000 ms buffer give 90 by duration. One frame is
        // 3,110,400 bytes, so a 256 MiB heap's quarter (67,108,864 bytes) holds 21, and 21 frames
        // are returned.
        return min(byDuration, byMemory)
    }

    @JvmStatic
    fun putImageDataInContainer(frame: AMPVideoFrame, image: Image) {
        // Chroma is read at half width and half height (4:2:0). Each plane's own strides drive the
        // read, so planar and interleaved layouts both end up as tightly packed separate planes.
        val planes = image.planes
        val y = readPlane(planes[0], image.width, image.height)
        val u = readPlane(planes[1], image.width / 2, image.height / 2)
        val v = readPlane(planes[2], image.width / 2, image.height / 2)
        frame.setData(y, u, v)
    }

    private fun readPlane(plane: Image.Plane, width: Int, height: Int): ByteArray {
        val out = ByteArray(width * height)
        val buffer = plane.buffer
        for (row in 0 until height) {
            for (col in 0 until width) {
                // Example: an interleaved U plane with rowStride 1920 and pixelStride 2 puts
                // sample (row 1, col 3) at 1920 + 6 = 1926.
                val index = row * plane.rowStride + col * plane.pixelStride
                // The absolute get leaves the buffer's position alone; an index at or beyond the
                // limit leaves the output byte 0.
                if (index < buffer.limit()) out[row * width + col] = buffer.get(index)
            }
        }
        return out
    }

    @JvmStatic
    fun getDataFromBuffer(buffer: ByteBuffer, info: MediaCodec.BufferInfo): ByteArray {
        val data = ByteArray(info.size)
        // Copies info.size bytes from info.offset and leaves the caller's buffer position at
        // offset + size. Too few remaining bytes throw BufferUnderflowException.
        buffer.position(info.offset)
        buffer.get(data, 0, info.size)
        return data
    }

    /**
     * NV12 (Y plane, then interleaved U/V) to I420 (Y, U, V planes), honouring stride and slice
     * height when the format gives them.
     */
    @JvmStatic
    fun yuv420spToYuv420P(data: ByteArray, format: MediaFormat): ByteArray {
        val width = format.getInteger(MediaFormat.KEY_WIDTH)
        val height = format.getInteger(MediaFormat.KEY_HEIGHT)
        // Without stride or slice height in the format, rows are taken as tightly packed, so
        // chroma starts right after width*height bytes.
        val stride = if (format.containsKey(MediaFormat.KEY_STRIDE)) format.getInteger(MediaFormat.KEY_STRIDE) else width
        val slice = if (format.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) else height
        val out = ByteArray(width * height * 3 / 2)
        for (row in 0 until height) {
            // Luma is copied row by row to drop the padding between width and stride. A row that
            // runs past the data is skipped and stays 0.
            val from = row * stride
            if (from + width <= data.size) System.arraycopy(data, from, out, row * width, width)
        }
        val quarter = width * height / 4
        // Chroma begins after the whole padded luma area, stride*slice, not after width*height.
        val uvStart = stride * slice
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                // Each chroma row is a full stride wide and holds width/2 interleaved U/V pairs.
                val index = uvStart + row * stride + col * 2
                // A pair that would run past the data leaves both output bytes 0.
                if (index + 1 >= data.size) continue
                out[width * height + row * (width / 2) + col] = data[index]
                out[width * height + quarter + row * (width / 2) + col] = data[index + 1]
            }
        }
        // Example: 4x2, stride 4, slice 2, 12 bytes in. Bytes 0 to 7 are luma. Bytes 8 and 10
        // become U at out[8] and out[9], and bytes 9 and 11 become V at out[10] and out[11].
        return out
    }

    /**
     * Splits an I420 picture into the frame's Y, U and V planes; a short buffer leaves the rest 0.
     */
    @JvmStatic
    fun putDataInContainer(frame: AMPVideoFrame, data: ByteArray, format: MediaFormat) {
        val width = format.getInteger(MediaFormat.KEY_WIDTH)
        val height = format.getInteger(MediaFormat.KEY_HEIGHT)
        // Plane sizes are width*height and width*height/4, with odd sizes truncated. Example: 4x2
        // gives planes of 8, 2 and 2 bytes, and a 10-byte input fills Y and U and leaves V all 0.
        val y = ByteArray(width * height)
        val u = ByteArray(width * height / 4)
        val v = ByteArray(width * height / 4)
        System.arraycopy(data, 0, y, 0, min(y.size, data.size))
        if (data.size > y.size) System.arraycopy(data, y.size, u, 0, min(u.size, data.size - y.size))
        if (data.size > y.size + u.size) System.arraycopy(data, y.size + u.size, v, 0, min(v.size, data.size - y.size - u.size))
        // The frame's size comes from the same format as the plane sizes, so the two agree.
        frame.width = width
        frame.height = height
        frame.setData(y, u, v)
    }

    @JvmStatic
    fun is64BitDevice(): Boolean = Build.SUPPORTED_64_BIT_ABIS.isNotEmpty()

    /**
     * The image-polling "stream": contentUrl carries the camera gid and streamUrl the session.
     */
    @JvmStatic
    fun getImagePollingBgStream(id: String, cameraGid: String, session: String, resolution: Size): AMPVideoStream {
        // The stream covers the whole viewport through fullVertex, with rotation R0 and an ROI
        // built from the resolution.
        val stream = AMPVideoStream(id, cameraGid, null, null, AMPRotation.R0, resolution, fullVertex(),
            AMPROI(SizeF(resolution.width.toFloat(), resolution.height.toFloat())), true)
        stream.streamUrl = session
        return stream
    }

    /**
     * Live when time is null; otherwise the snapshot at time, within the polling threshold.
     */
    @JvmStatic
    fun getImageSnapshotRequest(cameraGid: String, token: String, size: Size, time: Long?): ImageSnapshotRequest {
        // With a time, the request carries that moment plus the window from time minus to time
        // plus IMAGEPOLLING_THRESH_MS, all formatted by AMPGLUtil.getMediaTimeStamp. With null,
        // all three are null.
        return ImageSnapshotRequest(cameraGid, token, size,
            time?.let { AMPGLUtil.getMediaTimeStamp(it) },
            time?.let { AMPGLUtil.getMediaTimeStamp(it - MPDConstants.IMAGEPOLLING_THRESH_MS) },
            time?.let { AMPGLUtil.getMediaTimeStamp(it + MPDConstants.IMAGEPOLLING_THRESH_MS) })
    }

    @JvmStatic
    fun getBitmap(bytes: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    /**
     * Scales the bitmap to fit inside the container, keeping its aspect ratio.
     */
    @JvmStatic
    fun getScaledBitmap(bitmap: Bitmap, container: SizeF): Bitmap {
        val size = Util.getScaledSizeWithContainer(container, SizeF(bitmap.width.toFloat(), bitmap.height.toFloat()))
        // Each side is kept at least 1 pixel because createScaledBitmap rejects zero sizes, which
        // a very thin picture in a small container could round to.
        return Bitmap.createScaledBitmap(bitmap, max(size.width.toInt(), 1), max(size.height.toInt(), 1), true)
    }

    /**
     * ARGB to planar Y, U, V with chroma halved horizontally (4:2:2), BT.601.
     */
    @JvmStatic
    fun argbToYuv422(bitmap: Bitmap): AMPVideoFrame.YUV {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        // getPixels fills the array row by row with stride width, so pixel (row, col) sits at
        // row*width + col.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // Rounded up so an odd width keeps a chroma sample for its last column; width 5 gives 3.
        val chromaWidth = (width + 1) / 2
        val y = ByteArray(width * height)
        val u = ByteArray(chromaWidth * height)
        val v = ByteArray(chromaWidth * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                val p = pixels[row * width + col]
                val r = Color.red(p)
                val g = Color.green(p)
                val b = Color.blue(p)
                // The rounding term is added before the shift, since shr binds looser than +.
                // Example: white (255, 255, 255) gives Y 235, and black gives 16.
                y[row * width + col] = clamp((66 * r + 129 * g + 25 * b + 128 shr 8) + 16)
                // Chroma comes from the even column alone; the odd neighbour's colour is dropped,
                // not averaged. White gives U and V of 128.
                if (col % 2 == 0) {
                    u[row * chromaWidth + col / 2] = clamp((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128)
                    v[row * chromaWidth + col / 2] = clamp((112 * r - 94 * g - 18 * b + 128 shr 8) + 128)
                }
            }
        }
        return AMPVideoFrame.YUV(y, u, v)
    }

    /**
     * Values above 127 become negative bytes with the same bit pattern, which is how an unsigned
     * 8-bit sample is stored in a Byte.
     */
    private fun clamp(value: Int): Byte = min(255, max(0, value)).toByte()

    /**
     * The part of the fisheye image seen through the projected view matrix, normalized 0..1.
     * Points along the screen border are cast onto the dome (axis -z, equidistant projection
     * theta = r * pi / 2) and mapped back to texture coordinates; the result is their bounds.
     */
    @JvmStatic
    fun computeFishEyeVisibleRect(projectedViewMatrix: FloatArray): RectF {
        val inverse = FloatArray(16)
        // A singular matrix cannot be unprojected, so the whole texture is returned.
        if (!Matrix.invertM(inverse, 0, projectedViewMatrix, 0)) return RectF(0f, 0f, 1f, 1f)
        var left = Float.MAX_VALUE
        var top = Float.MAX_VALUE
        var right = -Float.MAX_VALUE
        var bottom = -Float.MAX_VALUE
        // Each screen edge is sampled at 9 points, t = -1, -0.75 and so on up to 1, plus the
        // screen centre. Corners are sampled twice, which does not change the bounds.
        val steps = 8
        for (i in 0..steps) {
            val t = -1f + 2f * i / steps
            for (ndc in arrayOf(floatArrayOf(t, -1f), floatArrayOf(t, 1f), floatArrayOf(-1f, t), floatArrayOf(1f, t), floatArrayOf(0f, 0f))) {
                // The points on the near and far planes at the same screen position define the
                // viewing ray.
                val near = unproject(inverse, ndc[0], ndc[1], -1f)
                val far = unproject(inverse, ndc[0], ndc[1], 1f)
                // A ray that misses the dome or hits its uncovered half adds no point.
                val texture = domeTexCoord(near, far) ?: continue
                left = min(left, texture.x); right = max(right, texture.x)
                top = min(top, texture.y); bottom = max(bottom, texture.y)
            }
        }
        // No sample reached the covered half, so the bounds never moved and the whole texture is
        // returned.
        if (left > right) return RectF(0f, 0f, 1f, 1f)
        // Bounds are clamped to the texture, so a view that reaches the rim gives 0 or 1.
        return RectF(max(left, 0f), max(top, 0f), min(right, 1f), min(bottom, 1f))
    }

    private fun unproject(inverse: FloatArray, x: Float, y: Float, z: Float): DoubleArray {
        val out = FloatArray(4)
        Matrix.multiplyMV(out, 0, inverse, 0, floatArrayOf(x, y, z, 1f), 0)
        // Perspective divide: the homogeneous result is scaled by 1/w to get a world-space point.
        return doubleArrayOf((out[0] / out[3]).toDouble(), (out[1] / out[3]).toDouble(), (out[2] / out[3]).toDouble())
    }

    private fun domeTexCoord(origin: DoubleArray, through: DoubleArray): PointF? {
        // The direction is normalised so the quadratic below has leading coefficient 1.
        val d = DoubleArray(3) { through[it] - origin[it] }
        val length = sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2])
        if (length == 0.0) return null
        for (k in 0..2) d[k] /= length
        // |origin + s d| = radius, far root
        val b = origin[0] * d[0] + origin[1] * d[1] + origin[2] * d[2]
        val c = origin[0] * origin[0] + origin[1] * origin[1] + origin[2] * origin[2] - DOME_RADIUS * DOME_RADIUS
        // With unit d, |o + s d|² = R² becomes s² + 2bs + c = 0, with roots -b ± sqrt(b² - c). A
        // negative discriminant means a miss.
        val disc = b * b - c
        if (disc < 0) return null
        // The larger root is the far hit. From inside the sphere c is negative, so it is the only
        // hit ahead of the eye.
        val s = -b + sqrt(disc)
        val p = DoubleArray(3) { (origin[it] + s * d[it]) / DOME_RADIUS }
        // theta is the angle between the hit and the -z axis. The argument is clamped against
        // rounding before acos, and past 90 degrees the point lies on the half the picture does
        // not cover.
        val theta = acos(max(-1.0, min(1.0, -p[2])))
        if (theta > PI / 2) return null
        // y is negated because the texture's v grows downward.
        val phi = atan2(-p[1], p[0])
        val r = theta / (PI / 2)
        // Example: a hit straight along -z gives theta 0 and the centre (0.5, 0.5). A hit on +x
        // gives theta 90 degrees, phi 0 and (1, 0.5).
        return PointF(((r * cos(phi) + 1) / 2).toFloat(), ((r * sin(phi) + 1) / 2).toFloat())
    }
}
