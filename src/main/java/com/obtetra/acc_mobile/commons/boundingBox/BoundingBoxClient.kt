/*
 * Streams a camera's bounding-box metadata from a gateway and passes each entry to a listener once
 * the listener's playback time reaches it. startStreamingBoundingBoxes checks the site, gateway
 * and session. It then opens either a WebRTC data-channel stream, whose entries arrive through
 * onReceiveData, or a REST request run on a single-thread executor that reads one JSON entry per
 * line. Both paths add parsed entries to a shared concurrent queue in arrival order, and a
 * HandlerThread drains that queue every 100 ms through checkBoundingBoxes.
 * stopStreamingBoundingBoxes sets a stop flag, cancels the request or channel, and can also stop
 * the polling thread and clear the queue.
 */
package com.obtetra.acc_mobile.commons.boundingBox

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message

import com.obtetra.acc_mobile.commons.MainController
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.data.objects.BoundingBoxes
import com.obtetra.acc_mobile.data.objects.Site
import com.obtetra.acc_mobile.exception.ApiErrorBundle
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.models.response.StreamMetaInfo
import com.obtetra.acc_mobile.networks.rest.ObtetraService
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.acc_mobile.networks.webrtc.DataChannelClient
import com.obtetra.acc_mobile.networks.webrtc.DataChannelStreamListener
import com.obtetra.acc_mobile.utils.Util
import com.google.gson.Gson

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import okhttp3.ResponseBody

import retrofit2.Call

class BoundingBoxClient(var gidCamera: GidCamera): DataChannelStreamListener {

    /**
     * Window used when the caller passes a duration of zero or less.
     */
    private val BOUNDING_BOX_DURATION_TO_DOWNLOAD_MS: Long = 10000 // 10 seconds
    /**
     * Set when a stream starts and cleared on stop, at the normal end of a REST read, or when the
     * channel closes; a new start while it is set stops the old stream first.
     */
    private var isStreaming: Boolean = false
    private var shouldStop: Boolean = false

    /**
     * Written by the executor or data-channel callbacks and read by the polling thread, so it
     * needs a concurrent queue; checkBoundingBoxes relies on entries arriving in increasing time
     * order.
     */
    private val boundingBoxCache = ConcurrentLinkedQueue<StreamMetaInfo>()

    /**
     * Held weakly, so every call goes through get() and is skipped silently once the listener has
     * been collected.
     */
    var listener: WeakReference<BoundingBoxClientListener>? = null

    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    private var request: Call<ResponseBody>? = null

    var client: WeakReference<DataChannelClient>? = null

    private val gson = Gson()

    private var checkBoundingBoxesThread: HandlerThread? = null
    private var handler: BoundingBoxesUpdatingHandler? = null

    var startTimestamp: Long = 0
    var endTimestamp: Long = 0

    /**
     * Filled by onReceiveLabel and used on stop to cancel that specific data channel.
     */
    var channelLabel: String = ""

    companion object{
        /**
         * An entry is shown when its time is less than this many milliseconds from the listener's
         * current time, in either direction.
         */
        private var BOUNDING_BOX_MATCH_THRESHHOLD: Long = 100
        /**
         * When the queue is full, the oldest entries are dropped to make room for new ones.
         */
        private var METADATA_CACHE_CAPACITY: Int = 50000
        private var BOUNDING_BOX_UPDATE_THRESHOLD: Long = 100
        private var CHECK_BOUNDING_BOXES_MESSAGE: Int = 1
    }

    /**
     * Runs on the dedicated polling thread; each CHECK message runs one pass and posts the next
     * after BOUNDING_BOX_UPDATE_THRESHOLD, so the loop lasts until its messages are removed.
     */
    inner class BoundingBoxesUpdatingHandler(looper: Looper): Handler(looper){
        override fun handleMessage(msg: Message) {
            if(msg.what == CHECK_BOUNDING_BOXES_MESSAGE){
                checkBoundingBoxes()

                this.sendEmptyMessageDelayed(CHECK_BOUNDING_BOXES_MESSAGE, BOUNDING_BOX_UPDATE_THRESHOLD)
            }
        }
    }

    /**
     * Returns endTimestamp on every path, including error exits, so callers always learn the
     * window that was requested.
     */
    fun startStreamingBoundingBoxes(from: Long, duration: Long): Long{
        var durationLong = duration
        if(durationLong <= 0){
            durationLong = BOUNDING_BOX_DURATION_TO_DOWNLOAD_MS
        }

        this.startTimestamp = from

        // Example: from 1,000,000 with duration 0 gives 1,000,000 + 10,000 = 1,010,000; from 0
        // means live with no end, so Long.MAX_VALUE.
        this.endTimestamp = if(from > 0) from + durationLong else Long.MAX_VALUE

        if(this.isStreaming){
            this.stopStreamingBoundingBoxes(true, true)
        }

        val site = MainController.instance.getSite(GidSite(gidCamera.getServerGid()))

        val controller = MainController.instance
        if (site == null || site.gatewaySelected == null){
            listener?.get()?.onError(ApiErrorBundle(null, "Failed to start meta-data stream: Site not connected"))
            return this.endTimestamp
        }

        val gateway = controller.getGateway(site.gatewaySelected!!)
        if (gateway == null){
            listener?.get()?.onError(ApiErrorBundle(null, "Failed to start meta-data stream: Gateway is null"))
            return this.endTimestamp
        }

        // Rejects sites whose status is neither AUTHENTICATED nor AUTHENTICATED_WITH_NOTIFICATION.
        if (site.sessionToken == null || isSiteNotAuthenticated(site)){
            listener?.get()?.onError(ApiErrorBundle(null, "Failed to start meta-data stream: Site not connected"))
            return this.endTimestamp
        }

        val startTimeStampInISO = if(from > 0) Util.getMediaTimeStamp(from) else "live"

        if(controller.isConnectionWebRtcForObject(gidCamera)) {
            shouldStop = false
            isStreaming = true
            client = WeakReference(gateway.socketClient as DataChannelClient)
            // This object is registered as the stream listener, so label, data and close events
            // come back here; durationLong.toInt() wraps for values above Int.MAX_VALUE.
            client?.get()?.mediaGetMetadataStream(site.sessionToken!!, gidCamera.getCameraGid(), startTimeStampInISO, durationLong.toInt(), this, object: ResponseHandler.ErrorListener{
                override fun onErrorResponse(error: ErrorBundle?) {
                    listener?.get()?.onError(ApiErrorBundle(null, "Error initiating datachannel media stream."))
                }
            })

            this.startUpdatingBoundingBoxesHandler()

            return this.endTimestamp
        }

        if (gateway.obtetraService == null){
            listener?.get()?.onError(ApiErrorBundle(null, "Failed to start meta-data stream: ObtetraService is null"))
            return this.endTimestamp
        }

        val obtetraService: ObtetraService = gateway.obtetraService!!
        var durationInIso8601: String? = null

        request = if(startTimeStampInISO == "live") {
                obtetraService.getStreamMetaData(site.sessionToken!!, gidCamera.getCameraGid(), "meta", "json", startTimeStampInISO)
            } else {
                durationInIso8601 = if (durationLong > 0) {
                    Util.getISO8601DurationStringFromMilisecond(durationLong.toInt())
                } else {
                    null
                }
                obtetraService.getStreamMetaData(site.sessionToken!!, gidCamera.getCameraGid(), "meta", "json", startTimeStampInISO, durationInIso8601)
            }


        // With no request, this returns before the polling handler is started.
        executorService.execute(generateRequestRunnable() ?: return this.endTimestamp)

        this.startUpdatingBoundingBoxesHandler()

        return this.endTimestamp
    }

    /**
     * Internal end-of-stream calls pass false for both flags, which keeps the polling thread and
     * the cached entries so the entries already received are still displayed.
     */
    fun stopStreamingBoundingBoxes(stopHandler: Boolean = true, clearAll: Boolean = true){
        this.shouldStop = true

        if (stopHandler) {
            this.stopUpdatingBoundingBoxesHandler()

            // quit ends the looper; nulling the thread makes the next start build a new one.
            this.checkBoundingBoxesThread?.quit()
            this.checkBoundingBoxesThread?.interrupt()
            this.checkBoundingBoxesThread = null
        }


        if (this.request != null){
            if (!request?.isCanceled!!) {
                request?.cancel()
            }
        }

        // Nulling client keeps a second stop from cancelling the channel again.
        if (this.client != null){
            client?.get()?.cancelStreamChannel(this.channelLabel)
            this.client = null
        }

        if (clearAll) this.boundingBoxCache.clear()

        this.isStreaming = false
    }

    fun startUpdatingBoundingBoxesHandler(){
        // The null check keeps at most one polling thread; because
        // stopUpdatingBoundingBoxesHandler nulls the handler, a later start creates a fresh
        // thread.
        if(this.handler == null) {
            this.checkBoundingBoxesThread = HandlerThread("CheckBoundingBoxesThread")
            this.checkBoundingBoxesThread!!.start()
            this.handler = BoundingBoxesUpdatingHandler(this.checkBoundingBoxesThread!!.looper)
            this.handler!!.sendEmptyMessage(CHECK_BOUNDING_BOXES_MESSAGE)
        }
    }

    fun stopUpdatingBoundingBoxesHandler(){
        if (this.handler != null){
            // Removing the pending message breaks the self-reposting chain in handleMessage.
            this.handler?.removeMessages(CHECK_BOUNDING_BOXES_MESSAGE)
        }
        this.handler = null
    }

    private fun isSiteNotAuthenticated(site: Site): Boolean{
        if (site.status != Site.SiteStatus.AUTHENTICATED && site.status != Site.SiteStatus.AUTHENTICATED_WITH_NOTIFICATION) return true
        return false
    }

    /**
     * Example: current time 5,000 with queued times 4,800, 4,950 and 5,300. 4,800 gives -200 and
     * is dropped; 4,950 gives -50, inside the 100 window, so it is displayed and removed; 5,300
     * gives +300 and ends the pass with the entry left queued.
     */
    private fun checkBoundingBoxes(){
        // Without a live listener there is no playback time to compare against, so the pass does
        // nothing.
        val currentTime = this.listener?.get()?.getCurrentTime(gidCamera) ?: return
        while (!boundingBoxCache.isEmpty()){
            // Retrieve the oldest cached Metadata
            val currentInfo = boundingBoxCache.peek() ?: break

            // Calculate the time different between the oldest cached Metadata and the current time
            val displacement = currentInfo.timeLong!!  - currentTime

            if (Math.abs(displacement) < BOUNDING_BOX_MATCH_THRESHHOLD){
                // Since there is no metadata that is nearer to the current time, we will use this metadata

                // Remove the oldest metadata from the cache
                boundingBoxCache.poll()

                this.listener?.get()?.displayBoundingBoxes(gidCamera, BoundingBoxes(currentInfo.boxes!!, currentInfo.rotate))
            } else {
                // If the displacement (newMetadata.time - currentTime > 0) is growing, then the newer cached data is further from current time

                // So we can break out of the while loop and check for bounding boxes later
                if (displacement >= 0){
                    // Entries still in the future stay queued for a later pass, since later ones
                    // are even further ahead.
                    break
                }

                // Else, we will remove the oldest cached data
                boundingBoxCache.poll()
            }
        }
    }

    /**
     * Returns null when no request was built, which makes the caller skip execution.
     */
    private fun generateRequestRunnable(): Runnable?{
        if (request == null) return null

        return object : Runnable {
            override fun run() {
                var inputStream: InputStream? = null
                try {
                    isStreaming = true

                    // Blocks the executor thread until the response headers arrive; the body is
                    // then read line by line as it streams.
                    val response = request!!.execute()

                    response.body()?.let { inputStream = it.byteStream() }
                    val reader = BufferedReader(InputStreamReader(inputStream!!))
                    val streamBuffer = StringBuilder()
                    var streamLine: String? = reader.readLine()

                    while (streamLine != null) {
                        streamBuffer.setLength(0)
                        streamBuffer.append(streamLine).append("\n")
                        // Each line is one JSON object whose media timestamp is converted to epoch
                        // milliseconds for comparison with the listener time.
                        val streamMetaInfo = gson.fromJson(streamLine, StreamMetaInfo::class.java)
                        val dateTime = Util.getDateTimeFromMediaTime(streamMetaInfo.timeStamp)
                        streamMetaInfo.timeLong = dateTime.millis

                        cacheBoundingBoxData(streamMetaInfo)

                        // The entry at or past the end is still cached before the stream stops, so
                        // it can be displayed.
                        if (streamMetaInfo.timeLong!! >= endTimestamp){
                            stopStreamingBoundingBoxes(false, false)
                            break
                        }

                        streamLine = reader.readLine()
                    }
                    inputStream?.close()

                    isStreaming = false

                } catch (e: Exception) {
                    // Any failure, including a cancelled request, ends the read; the stream is
                    // closed and errors from closing are ignored.
                    try {
                        if (inputStream != null){
                            inputStream?.close()
                        }
                    } catch (ee: IOException){
                    }
                }
            }
        }
    }

    private fun cacheBoundingBoxData(streamMetaInfo: StreamMetaInfo?){
        // Entries without a timestamp or boxes are dropped, since checkBoundingBoxes needs both.
        if (streamMetaInfo == null || streamMetaInfo.timeStamp == null || streamMetaInfo.boxes == null) return

        // Try to make room for incoming metadata by clearing out the oldest metadata in the cache
        while (this.boundingBoxCache.size + 1 > METADATA_CACHE_CAPACITY){
            this.boundingBoxCache.poll()
        }

        this.boundingBoxCache.add(streamMetaInfo)
    }

    /**
     * getCurrentTime must return epoch milliseconds, the same unit as timeLong, for the match
     * threshold to apply.
     */
    interface BoundingBoxClientListener{
        fun onError(error: ApiErrorBundle)
        fun getCurrentTime(gidCamera: GidCamera): Long
        fun displayBoundingBoxes(gidCamera: GidCamera, boundingBoxes: BoundingBoxes)
    }

    override fun onReceiveLabel(label: String?) {
        // A null label becomes an empty string.
        this.channelLabel = label ?: ""
    }

    override fun onReceiveData(buffer: ByteBuffer?) {
        if (buffer == null) return

        // flip sets the limit to the current position and the position to zero, so decoding reads
        // the bytes written up to that point.
        buffer.flip()

        val result = StandardCharsets.UTF_8.decode(buffer).toString()

        val rawData = result.trim()
        try {
            // A malformed payload throws inside this try and is skipped without stopping the
            // stream.
            val streamMetaInfo = gson.fromJson(rawData, StreamMetaInfo::class.java)
            val dateTime = Util.getDateTimeFromMediaTime(streamMetaInfo.timeStamp)
            streamMetaInfo.timeLong = dateTime.millis

            // Unlike the REST path, an entry past endTimestamp, or any entry arriving after a
            // stop, is not cached; the stop leaves the queue and polling thread in place.
            if (shouldStop || streamMetaInfo.timeLong!! > endTimestamp) {
                stopStreamingBoundingBoxes(false, false)
                return
            }

            cacheBoundingBoxData(streamMetaInfo)
        } catch (ex: Exception){
        }
    }

    /**
     * Called when the data channel closes, marking the stream as finished.
     */
    override fun closed() {
        isStreaming = false
    }
}
