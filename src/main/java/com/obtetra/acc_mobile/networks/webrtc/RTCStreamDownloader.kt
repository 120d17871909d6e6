/*
 * Downloads a camera media stream over a WebRTC data channel and hands the bytes to an AMP player
 * listener. startDownload looks up the camera's gateway, requires its socket client to be a
 * DataChannelClient and asks it for the stream, with this object as the stream listener. The
 * client then calls onReceiveLabel with the channel label, which pause, resume and cancel need,
 * and calls onReceiveData for each chunk, which is queued and flushed to the listener.
 * stopDownload sets shouldStop, so data arriving afterwards cancels the channel instead of being
 * forwarded.
 */
package com.obtetra.acc_mobile.networks.webrtc

import android.net.Uri

import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.libampplayer.AMPEntity.AMPError
import com.obtetra.libampplayer.AMPSource.AMPSourceStreamDownloader
import com.obtetra.libampplayer.AMPSource.AMPSourceStreamDownloaderListener

import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue

class RTCStreamDownloader : AMPSourceStreamDownloader, DataChannelStreamListener {

    override var listener: AMPSourceStreamDownloaderListener? = null

    var session: String? = null
    var gidCamera : GidCamera? = null
    var channelLabel: String? = null
    var client: WeakReference<DataChannelClient>? = null
    var isDownloadPaused = false
    /**
     * Chunks waiting to be flushed by sendData; emptied on stop and whenever data arrives after a
     * stop.
     */
    var dataQueue = LinkedBlockingQueue<ByteBuffer>()
    var shouldStop = false

    /**
     * Guards sendData against re-entry, so a flush already running drains chunks queued meanwhile.
     */
    var isSendingData = false

    var ctx : String? = null
    var cameraId : String? = null
    var t : String? = null
    var t_min : String? = null
    var t_max : String? = null

    /**
     * A missing query parameter leaves its field null; a null session, ctx or cameraId makes
     * startDownload return false.
     */
    constructor(url : String, gidCamera: GidCamera) {
        val uri = Uri.parse(url)
        this.ctx = uri.getQueryParameter("ctx")
        this.cameraId = uri.getQueryParameter("cameraId")
        this.session = uri.getQueryParameter("session")
        this.t = uri.getQueryParameter("t")
        this.t_min = uri.getQueryParameter("t_min")
        this.t_max = uri.getQueryParameter("t_max")
        this.gidCamera = gidCamera
    }

    constructor(
                session: String,
                cameraId: String,
                gidCamera: GidCamera,
                ctx: String,
                t : String?,
                t_min : String?,
                t_max : String?
    ) {
        this.session = session
        this.cameraId = cameraId
        this.gidCamera = gidCamera
        this.ctx = ctx
        this.t = t
        this.t_min = t_min
        this.t_max = t_max
    }

    override fun startDownload(): Boolean {

        // A non-null client means a stream was already requested and not cancelled, so a second
        // start is refused.
        if (gidCamera == null || session == null || ctx == null || cameraId == null || client != null) {
            return false
        }

        shouldStop = false

        val gateway =  MainController.getInstance().getGatewayUsedBySiteObject(gidCamera!!)
        if (gateway == null || gateway.socketClient !is DataChannelClient) {
            return false
        }

        isSendingData = false
        isDownloadPaused = false

        session = session ?: MainController.getInstance().getSiteUsedBySiteObject(gidCamera!!).sessionToken

        client = WeakReference(gateway.socketClient as DataChannelClient)
        client?.get()?.mediaGetStream(session, cameraId, ctx, t, t_min, t_max, this, object : ResponseHandler.ErrorListener {

            override fun onErrorResponse(bundle: ErrorBundle) {
                // Clearing client lets a later startDownload try again.
                client = null
                listener?.onDownloadError(AMPError("Error initiating datachannel media stream.", null))
            }
        })

        return true
    }

    override fun resumeDownload() {
        // Needs the label from onReceiveLabel; the paused flag keeps repeated calls from sending
        // duplicate requests.
        if (!isDownloadPaused || channelLabel == null || client == null) {
            return
        }

        isDownloadPaused = false
        client?.get()?.resumeStreamChannel(channelLabel!!)
    }

    override fun pauseDownload() {
        if (isDownloadPaused || channelLabel == null || client == null) {
            return
        }

        isDownloadPaused = true
        client?.get()?.pauseStreamChannel(channelLabel!!)
    }

    override fun stopDownload() {
        // Cancel runs first; shouldStop then covers chunks that arrive after the channel fields
        // are cleared or before a label is known.
        cancelStreamChannel()
        shouldStop = true
        dataQueue.clear()
        listener?.onDownloadFinished()
    }

    private fun cancelStreamChannel() {
        if (channelLabel == null || client == null) {
            return
        }

        client?.get()?.cancelStreamChannel(channelLabel!!)
        channelLabel = null
        client = null
    }

    private fun sendData() {
        if (isSendingData) {
            return
        }

        isSendingData = true

        //Empty buffers frame the queued data: type 0 before it, type 2 after it.

        listener?.sendData(ByteBuffer.allocate(0), 0)

        while (!dataQueue.isEmpty()) {
            val data = dataQueue.poll()
            listener?.sendData(data, 1)
        }

        listener?.sendData(ByteBuffer.allocate(0), 2)

        isSendingData = false
    }

    /** DataChannelStreamListener **/

    override fun onReceiveLabel(label: String?) {
        channelLabel = label
    }

    override fun onReceiveData(data: ByteBuffer?) {

        data ?: return

        // After stopDownload, the first chunk that arrives cancels the channel, so a stop
        // requested before the label was received still reaches the client.
        if (shouldStop) {
            dataQueue.clear()
            cancelStreamChannel()
            return
        } else {
            dataQueue.put(data)
            sendData()
        }
    }

    override fun closed() {
        listener?.onDownloadFinished()
    }
}
