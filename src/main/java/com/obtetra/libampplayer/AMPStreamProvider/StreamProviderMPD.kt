/*
 * Builds the video and audio streams from a parsed MPDInfo once, at construction, and then serves
 * them as lists or by id. Only the first period is read. Each video/mp4 representation becomes
 * either a tile stream placed by its spatial ROI or a full-frame background stream, and each
 * audio/webm representation becomes a microphone or talk-down track. After every video
 * representation, the tile ROIs are shifted and maximumResolution is recomputed from all tracks
 * collected so far. hasFilteredBackgroundStream records full-frame streams dropped for unsupported
 * dimensions, and it drives the device-support and image-polling answers.
 */
package com.obtetra.libampplayer.AMPStreamProvider

import android.graphics.Point
import android.util.Log
import android.util.Size
import android.util.SizeF
import com.obtetra.libampplayer.AMPEntity.AMPROI
import com.obtetra.libampplayer.AMPEntity.AMPRotation
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPAudioStream
import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPVideoStream
import com.obtetra.libampplayer.AMPModel.MPDInfo
import com.obtetra.libampplayer.AMPModel.RepresentationInfo
import com.obtetra.libampplayer.AMPModel.SupplementalPropertyInfo
import com.obtetra.libampplayer.AMPUtil
import com.obtetra.libampplayer.RecordedVideo

class StreamProviderMPD(val mpdInfo: MPDInfo,
                        val videoDimenSupportedByDevice: Size) : StreamProvider {
    /**
     * Keyed by representation id, so a later representation with the same id replaces the earlier
     * track.
     */
    var videoTracks = HashMap<String, AMPVideoStream>()
    var audioTracks = HashMap<String, AMPAudioStream>()
    /**
     * Set when a full-frame video representation is dropped because its dimensions fail
     * AMPUtil.isVideoDimenSupported; it is never reset.
     */
    var hasFilteredBackgroundStream = false
    /**
     * Stays 0x0 until a video representation is processed, then holds the latest result of
     * correctStreamSizeAndCoordinate.
     */
    var maximumResolution = Size(0, 0)

    init {
        // Runs once; the getters only read the maps and never rebuild them.
        configVideoAudioStream(mpdInfo)
    }

    override fun getVideoStreams(): List<AMPVideoStream> {
        return videoTracks.values.toList()
    }

    override fun getAudioStreams(): List<AMPAudioStream> {
        return audioTracks.values.toList()
    }

    override fun getVideoStream(id: String): AMPVideoStream? {
        return videoTracks[id]
    }

    override fun getAudioStream(id: String): AMPAudioStream? {
        return audioTracks[id]
    }

    override fun getMaxResolution() : Size {
        return maximumResolution
    }

    override fun getStartTime(): Long? {
        return try {
            // Any parse failure is swallowed and reported as a start time of 0.
            AMPUtil.getDateTimeFromTimestamp(mpdInfo.availabilityStartTime,
                    RecordedVideo.VIDEO_START_TIMESTAMP_FORMAT).millis
        } catch (e: Exception) {
            0
        }
    }

    override fun getEndtime(): Long? {
        return try {
            AMPUtil.getDateTimeFromTimestamp(mpdInfo.availabilityEndTime,
                    RecordedVideo.VIDEO_START_TIMESTAMP_FORMAT).millis
        } catch (e: Exception) {
            // The end time is parsed with the same format as the start time; if that fails, it is
            // derived, e.g. a start of 1000 ms and a duration of 60000 ms give 61000.
            getStartTime()!! + getDuration()!!
        }
    }

    override fun getDuration(): Long? {
        return try {
            AMPUtil.getDurationFromTimestamp(mpdInfo.duration)
        } catch (e: Exception) {
            0
        }
    }

    override fun isVideoDimenSupportedByDevice(): Boolean {
        // The local map shadows the field. The result is true if any background track was kept,
        // otherwise true only when none was filtered out, so it is false only when every
        // full-frame stream was rejected.
        val videoTracks=videoTracks.filter { i -> i.value.isBackgroundStream }
        return if (videoTracks.isNotEmpty()) true else !hasFilteredBackgroundStream
    }

    override fun shouldFallbackToImagePolling(): Boolean {
        // Fall back when there are no video streams and none was filtered out.
        return videoTracks.isEmpty() && !hasFilteredBackgroundStream
    }

    private fun configVideoAudioStream(mpdInfo: MPDInfo) {
        if (mpdInfo.periodInfos.size > 0) {
            val period = mpdInfo.periodInfos[0]
            for (adaptionSetInfo in period.adaptionSetInfo) {
                val suplProps = adaptionSetInfo.supplementalPropertiesInfo
                val representations = adaptionSetInfo.representationInfos
                // p starts at (0,0) for each adaptation set and keeps only the smallest left and
                // top, so it moves off zero only when an ROI has a negative coordinate.
                var p = Point(0, 0)
                if (representations != null && representations.size != 0) {
                    if (suplProps != null && suplProps.size != 0) {
                        for (representation in representations) {
                            val mineType = representation.mineType
                            if ("video/mp4" == mineType) {
                                // The SRD property must exist in this branch, or the !! throws
                                // before the track is added.
                                val roi = AMPUtil.configureTileStreamROI(suplProps[SupplementalPropertyInfo.TYPE.SRD]!!.value)
                                // Full-frame ROIs are subject to the device size check, while tile
                                // ROIs are always kept.
                                if (isTertiaryStream(roi)) {
                                    if (AMPUtil.isVideoDimenSupported(videoDimenSupportedByDevice, representation))
                                        videoTracks[representation.id!!] = configTertiaryStream(representation, roi)
                                    else
                                        hasFilteredBackgroundStream = true
                                } else {
                                    videoTracks[representation.id!!] = configTileStream(representation, roi)
                                }
                                p.x = Math.min(p.x, roi.left.toInt())
                                p.y = Math.min(p.y, roi.top.toInt())
                                // Recomputed over every track collected so far, including tracks
                                // from earlier adaptation sets.
                                maximumResolution= correctStreamSizeAndCoordinate(videoTracks,p)
                            } else if ("audio/webm" == mineType) {
                                audioTracks[representation.id!!] = configAudioStream(representation, suplProps)
                            }
                        }
                    } else {
                        // Without supplemental properties, every supported video representation is
                        // stored as a full-frame background stream.
                        for (representation in representations) {
                            val mineType = representation.mineType
                            if ("video/mp4" == mineType) {
                                if (AMPUtil.isVideoDimenSupported(videoDimenSupportedByDevice, representation)) {
                                    var roi: AMPROI
                                    if (suplProps.size > 0) {
                                        roi = AMPUtil.configureTileStreamROI(suplProps[SupplementalPropertyInfo.TYPE.SRD]!!.value)
                                        videoTracks[representation.id!!] = configTertiaryStream(representation, roi)
                                        p.x = Math.min(p.x, roi.left.toInt())
                                        p.y = Math.min(p.y, roi.top.toInt())
                                    } else {
                                        // The ROI takes float sizes here, while
                                        // configTertiaryStream parses the same strings with
                                        // Integer.parseInt, so they must be integer strings.
                                        val width = java.lang.Float.parseFloat(representation.width)
                                        val height = java.lang.Float.parseFloat(representation.height)
                                        roi = AMPROI(SizeF(width, height))
                                        videoTracks[representation.id!!] = configTertiaryStream(representation, roi)
                                        p.x = Math.min(p.x, roi.left.toInt())
                                        p.y = Math.min(p.y, roi.top.toInt())
                                    }
                                } else {
                                    hasFilteredBackgroundStream = true
                                }
                                maximumResolution= correctStreamSizeAndCoordinate(videoTracks,p)
                            } else if ("audio/webm" == mineType) {
                                audioTracks[representation.id!!] = configAudioStream(representation, suplProps)
                            }
                        }
                    }
                } else {
                    Log.w(this.javaClass.simpleName, "Invalid representation")
                }
            }
        } else {
            Log.e(this.javaClass.simpleName, "Invalid MPD, missing period")
        }

    }

    private fun configTileStream(representation: RepresentationInfo, roi: AMPROI): AMPVideoStream {
        val id = representation.id!!
        val url = representation.url!!
        val codec = representation.codec
        val rotation = AMPRotation.R0
        val streamResolution = Size(Integer.parseInt(representation.width), Integer.parseInt(representation.height))
        // A tile is placed at the vertices derived from its ROI, while configTertiaryStream uses
        // the full-frame vertices and marks the stream as background.
        val relativeStreamVertex = AMPUtil.roiToVertex(roi)
        return AMPVideoStream(id,
                url,
                codec = codec,
                rotation = rotation,
                streamResolution = streamResolution,
                relativeStreamVertex = relativeStreamVertex,
                roi = roi,
                isBackgroundStream = false)
    }

    private fun configTertiaryStream(representation: RepresentationInfo, roi: AMPROI): AMPVideoStream {
        val id = representation.id!!
        val url = representation.url!!
        val codec = representation.codec
        val rotation = AMPRotation.R0
        val streamResolution = Size(Integer.parseInt(representation.width), Integer.parseInt(representation.height))
        val relativeStreamVertex = AMPUtil.fullVertex()
        return AMPVideoStream(id,
                url,
                codec = codec,
                rotation = rotation,
                streamResolution = streamResolution,
                relativeStreamVertex = relativeStreamVertex,
                roi = roi,
                isBackgroundStream = true)
    }

    // Shifts the tile ROIs by the origin and returns the combined resolution of the tiles.
    private fun correctStreamSizeAndCoordinate(videoTracks: HashMap<String, AMPVideoStream>, p: Point): Size {
        // Distinct lefts count columns and distinct tops count rows. For four 960x540 tiles in a
        // 2x2 grid, lefts {0,960} and tops {0,540} give w=3840 and h=2160, so the result is 3840/2
        // by 2160/2, which is 1920x1080.
        val lefts = HashSet<Int>()
        val tops = HashSet<Int>()
        var w = 0
        var h = 0
        for (videoStream in videoTracks.values) {
            if (!videoStream.isBackgroundStream && videoStream.roi != null) {
                // Each call subtracts p again from every tile ROI in the map, changing those ROI
                // objects in place.
                videoStream.roi!!.left = videoStream.roi!!.left - p.x
                videoStream.roi!!.top = videoStream.roi!!.top - p.y
                lefts.add(videoStream.roi!!.left.toInt())
                tops.add(videoStream.roi!!.top.toInt())
                w += videoStream.roi!!.width.toInt()
                h += videoStream.roi!!.height.toInt()
            }
        }
        return if (lefts.size != 0 && tops.size != 0) {
            Size(w / tops.size, h / lefts.size)
        } else {
            // With no tiles, the full frame size of the first track in HashMap iteration order is
            // used.
            if (videoTracks.values.isNotEmpty()) {
                val videoStream = videoTracks.values.first()
                if (videoStream.roi != null) {
                    val fullWidth = videoStream.roi!!.fullWidth.toInt()
                    val fullHeight = videoStream.roi!!.fullHeight.toInt()
                    Size(fullWidth, fullHeight)
                } else {
                    Size(0, 0)
                }
            } else {
                Size(0, 0)
            }
        }
    }

    private fun configAudioStream(representation: RepresentationInfo, suplProps: HashMap<SupplementalPropertyInfo.TYPE, SupplementalPropertyInfo>): AMPAudioStream {
        // The sample rate must parse as an integer.
        val audioTrackValue = suplProps[SupplementalPropertyInfo.TYPE.AUDIO]?.value
        // Only the exact value "mic00" maps to the camera microphone; any other or no value becomes
        // a talk-down track.
        return if ("mic00" == audioTrackValue) {
            AMPAudioStream(representation.id!!,
                    representation.url!!,
                    null,
                    representation.codec,
                    Integer.parseInt(representation.audioSampleRate),
                    AMPAudioStream.TRACK.CAMERA_MICROPHONE)
        } else {
            AMPAudioStream(representation.id!!,
                    representation.url!!,
                    null,
                    representation.codec,
                    Integer.parseInt(representation.audioSampleRate),
                    AMPAudioStream.TRACK.AUDIO_TALK_DOWN)
        }
    }

    // A tertiary stream's ROI covers the full frame.
    private fun isTertiaryStream(roi: AMPROI): Boolean {
        // The truncated ratio is 1 for any ratio from 1 up to, but not including, 2. For example,
        // 1920/1920 gives 1 and is full-frame, while 960/1920 gives 0.5, which truncates to 0, and
        // is a tile.
        return 1 == (roi.width / roi.fullWidth).toInt() && 1 == (roi.height / roi.fullHeight).toInt()
    }

}
