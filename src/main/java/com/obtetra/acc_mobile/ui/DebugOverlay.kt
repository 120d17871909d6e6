/*
 * Shows per-camera diagnostics as text over a video panel. Each constructor inflates the overlay
 * layout into this FrameLayout and stores its child TextViews. Every update method formats its
 * arguments into a fixed label and overwrites the text of one view, keeping no history. The only
 * state besides the view references is the camera property, whose setter writes the camera's name.
 * As with any Android view, these setters are meant to be called on the main thread.
 */
package com.obtetra.acc_mobile.ui

import android.content.Context
import android.util.AttributeSet
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.obtetra.acc_mobile.R
import com.obtetra.acc_mobile.data.objects.Camera
import com.obtetra.acc_mobile.models.response.CameraPerspective
import com.obtetra.acc_mobile.utils.Util
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class DebugOverlay : FrameLayout {
    /**
     * Every lateinit view is assigned in both constructors. A constructor that skipped the lookups
     * would make the first update throw UninitializedPropertyAccessException.
     */
    private lateinit var cameraNameTextView: TextView
    private lateinit var timestampTextView: TextView
    private lateinit var panelSizeTextView: TextView
    private lateinit var videoSizeTextView: TextView
    private lateinit var snapshotSizeTextView: TextView
    private lateinit var audioDebugView: TextView
    private lateinit var mpdDebugView: TextView
    private lateinit var webrtcDebugView: TextView
    private lateinit var codecNameView: TextView
    private lateinit var timeMsTextView: TextView
    private lateinit var bufferInfoView: TextView
    private lateinit var boundingBoxDebugView: TextView
    private lateinit var perspectiveView: TextView
    private lateinit var dewarpEnabledView: TextView
    private lateinit var fisheyeDomePositionView: TextView

    constructor(context: Context) : super(context) {
        // Because attachToRoot is true, inflate returns this overlay itself, so findViewById
        // searches the inflated children.
        val view = LayoutInflater.from(context).inflate(R.layout.view_debug_overlay, this, true)
        cameraNameTextView = view.findViewById(R.id.camera_name)
        timestampTextView = view.findViewById(R.id.timestamp)
        videoSizeTextView = view.findViewById(R.id.video_size)
        snapshotSizeTextView = view.findViewById(R.id.snapshot_size)
        panelSizeTextView = view.findViewById(R.id.panel_size)
        audioDebugView = view.findViewById(R.id.audio_stream_info)
        mpdDebugView = view.findViewById(R.id.mpd_info)
        webrtcDebugView = view.findViewById(R.id.webrtc_info)
        codecNameView = view.findViewById(R.id.codec)
        timeMsTextView = view.findViewById(R.id.timems)
        bufferInfoView = view.findViewById(R.id.buffer_info)
        boundingBoxDebugView = view.findViewById(R.id.boundingbox_debug)
        perspectiveView = view.findViewById(R.id.perspective_info)
        dewarpEnabledView = view.findViewById(R.id.dewarpenabled_debug)
        fisheyeDomePositionView = view.findViewById(R.id.fisheyeDomePosition_info)
    }

    /**
     * This is the constructor used for XML inflation, and its lookups duplicate the first
     * constructor's. A new view field must be looked up in both.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        val view = LayoutInflater.from(context).inflate(R.layout.view_debug_overlay, this, true)
        cameraNameTextView = view.findViewById(R.id.camera_name)
        timestampTextView = view.findViewById(R.id.timestamp)
        videoSizeTextView = view.findViewById(R.id.video_size)
        snapshotSizeTextView = view.findViewById(R.id.snapshot_size)
        panelSizeTextView = view.findViewById(R.id.panel_size)
        audioDebugView = view.findViewById(R.id.audio_stream_info)
        mpdDebugView = view.findViewById(R.id.mpd_info)
        webrtcDebugView = view.findViewById(R.id.webrtc_info)
        codecNameView = view.findViewById(R.id.codec)
        timeMsTextView = view.findViewById(R.id.timems)
        bufferInfoView = view.findViewById(R.id.buffer_info)
        boundingBoxDebugView = view.findViewById(R.id.boundingbox_debug)
        perspectiveView = view.findViewById(R.id.perspective_info)
        dewarpEnabledView = view.findViewById(R.id.dewarpenabled_debug)
        fisheyeDomePositionView = view.findViewById(R.id.fisheyeDomePosition_info)
    }

    var camera: Camera? = null
    set(value) {
        field = value
        // A null camera or a null cameraInfo sets the text to null, which TextView shows as empty.
        cameraNameTextView.text = value?.cameraInfo?.name
    }

    fun updateDebugInfo(videoTime: Long, packetBuf: Long, frameBuf: Long) {
        // videoTime is read as epoch milliseconds and shown in the device's default time zone. The
        // raw millisecond value is also kept in its own view for comparison.
        val dt = DateTime(videoTime, DateTimeZone.getDefault())
        timestampTextView.text = Util.getVideoTimeStampFromDateTime(dt)
        timeMsTextView.text = videoTime.toString()
        // For example, packetBuf 3 and frameBuf 5 display "PacketBuffer:3, FrameBuffer:5".
        bufferInfoView.text = "PacketBuffer:$packetBuf, FrameBuffer:$frameBuf"
    }

    fun updateSnapshotSize(size: Size) {
        snapshotSizeTextView.text = "Snapshot Size: ${size.width} x ${size.height}"
    }

    fun updateVideoSize(size: Size) {
        videoSizeTextView.text = "Video Resolution: ${size.width} x ${size.height}"
    }

    /**
     * The width and height are shown unscaled, e.g. 320 and 180 give "Panel Size: 320 x 180".
     */
    fun updateVideoPanelSize(w: Int, h: Int) {
        panelSizeTextView.text = "Panel Size: $w x $h"
    }

    fun updateAudioDebugInfo(audioStreamUrl: String, bitrate: String) {
        audioDebugView.text = "Audio Stream Url:$audioStreamUrl\nBitrate:$bitrate"
    }

    fun updateMPDDebugInfo(currentMPDInfo: String, nextMPDInfo: String) {
        // C is the current MPD info and N is the next one, each on its own line under the "MPD:"
        // heading.
        mpdDebugView.text = "MPD: \nC: $currentMPDInfo\nN: $nextMPDInfo"
    }

    fun updateWebrtcConnection(localConnection: String, localAddress: String, remoteConnection: String, remoteAddress: String) {
        // Local and remote details appear on separate lines, with a tab between each connection
        // and its address.
        webrtcDebugView.text = "WebRTC\nLocal: $localConnection,\tAddress: $localAddress\nRemote: $remoteConnection,\tAddress: $remoteAddress"
    }

    fun updateCodecName(codecName: String?) {
        // A null codec name is rendered by the string template as "decoder: null".
        codecNameView.text = "decoder: $codecName"
    }

    fun updateBoundingBoxDebugInfo(debugInfo: String?) {
        // Null, empty or whitespace-only input hides the view. INVISIBLE keeps its layout space,
        // so neighbouring views do not shift.
        if(debugInfo != null && debugInfo.isNotBlank()) {
            boundingBoxDebugView.visibility = View.VISIBLE
            boundingBoxDebugView.text = "Bbox: $debugInfo"
        } else {
            boundingBoxDebugView.visibility = View.INVISIBLE
            boundingBoxDebugView.text = ""
        }
    }

    fun updateCameraPerspectiveInfo(cameraPerspective: CameraPerspective) {
        // Only the perspective's value property is shown, not the object itself.
        perspectiveView.text = "Perspective: ${cameraPerspective.value}"
    }

    fun updateCameraDewarpEnableInfo(dewarpEnabled: Boolean) {
        dewarpEnabledView.text = "Dewarp Enabled: $dewarpEnabled"
    }

    fun updateFisheyeDomePositionInfo(xAngle: Float, yAngle: Float, zAngle: Float, zoom: Float) {
        // The floats use Kotlin's default formatting, e.g. 1.5 shows as "1.5" and 0f as "0.0".
        fisheyeDomePositionView.text = "Dome Position: xAngle: $xAngle, yAngle: $yAngle, zAngle: $zAngle, zoom: $zoom"
    }
}
