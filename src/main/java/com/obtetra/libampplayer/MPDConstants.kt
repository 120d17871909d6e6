/*
 * Names the DASH MPD manifest elements and attributes to read, the scheme URIs and values to match
 * against them, and image-polling timings in milliseconds.
 */
package com.obtetra.libampplayer

object MPDConstants {
    /**
     * The _Key values are element or attribute names, while the _Value ones are attribute contents
     * to compare with.
     */
    const val MPD_Key = "MPD"
    const val Value_Key = "value"
    const val Id_Key = "id"
    const val Period_Key = "Period"
    const val Representation_Key = "Representation"
    const val Duration_Key = "mediaPresentationDuration"
    const val BaseUrl_Key = "BaseURL"
    const val SupplementalProperty_Key = "SupplementalProperty"
    const val Role_Key = "Role"
    const val MimeType_Key = "mimeType"
    const val Type_Key = "type"
    const val Width_Key = "width"
    const val Height_Key = "height"
    const val Profile_Key = "profiles"
    const val Codecs_Key = "codecs"
    const val Bandwidth_Key = "bandwidth"
    const val SchemeIdUri_Key = "schemeIdUri"
    const val AudioSamplingRate_Key = "audioSamplingRate"
    const val MinBufferTime_Key = "minBufferTime"
    const val AvailibilityStartTime_Key = "availabilityStartTime"
    const val AvailibilityEndTime_Key = "availabilityEndTime"
    /**
     * In DASH this scheme id marks a SupplementalProperty as a spatial relationship description.
     */
    const val SRD_Value = "urn:mpeg:dash:srd:2014"
    const val Audio_Mic_Value = "mic00"
    const val MimeTypeH264_Value = "video/avc" // MediaFormat.MIMETYPE_VIDEO_AVC
    const val MimeTypeVideo_Value = "video/mp4"
    const val MimeTypeAudio_Value = "audio/webm"
    const val AudioTrack_Value = "urn:avg:audiotrack:v1"
    const val Rotation_Value = "urn:avg:rotation:v1"
    /**
     * The threshold and the error-reporting threshold are both 2500 ms, which is five polling
     * intervals of 500 ms each.
     */
    const val IMAGEPOLLING_THRESH_MS:Long = 2500
    const val DefaultVideoDimenSupported = 4096
    const val IMAGEPOLLING_INTERVAL_MS:Long = 500
    const val IMAGEPOLLING_ERROR_REPORTING_THRESHOLD:Long = 2500
}
