/*
 * Runs a loop that fetches camera snapshots from the repository one request at a time and passes
 * decoded frames or errors to the listener given to start. Each response schedules the next
 * request on the main-looper handler. With a start time, request times step by 500 ms until they
 * pass the end time. Without one, requests repeat with no delay and frames get wall-clock times.
 * Failures are held back 2.5 s and dropped if a decoded frame arrives first.
 */
package com.obtetra.libampplayer.AMPPlayerCore.imagepolling

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import com.obtetra.libampplayer.AMPEntity.AMPError
import com.obtetra.libampplayer.AMPUtil
import org.joda.time.DateTime

class ImagePollingEngineImpl(
    private val ampImageRepository: AMPImageRepository
) : AMPImagePollingEngine {

    /**
     * These are read again for every scheduled poll, so setParams must come before start or
     * resume; reset restores these defaults.
     */
    private var cameraGid: String = ""
    private var sessionToken: String = ""
    private var imageSize: Size = Size(400, 400)
    private var onImagePollingResultListener: ((ImagePollingResult) -> Unit)? = null

    /**
     * Starts true, so nothing polls until start or resume; responses arriving after pause or stop
     * are ignored.
     */
    private var isStopped: Boolean = true
    /**
     * Stays 0 in live mode, where it is never compared because the request time stays null.
     */
    private var endTimeMS: Long = 0
    private var pollingIntervalMS: Long = 0
    private val handler = Handler(Looper.getMainLooper())
    /** Marks the posted polls, so that clearing them leaves a queued error report in place. */
    private val pollToken = Any()

    /**
     * Request time of the last response, null in live mode; resume starts from it, so that time is
     * requested again.
     */
    private var currentTime: Long? = null
    private var error: AMPError? = null
    /**
     * Also drops every poll queued at that moment, ending the scheduled chain once a failure is
     * reported.
     */
    private val errorCallback = Runnable {
        error?.let {
            onImagePollingResultListener?.invoke(ImagePollingError(cameraGid, it))
            clearOperationQueue()
        }
    }

    override fun setParams(cameraGid: String, sessionToken: String, imageSize: Size) {
        this.cameraGid = cameraGid
        this.sessionToken = sessionToken
        this.imageSize = imageSize
    }

    private fun reset() {
        cameraGid = ""
        sessionToken = ""
        imageSize = Size(400, 400)
    }

    override fun start(startTimeMS: Long?, durationMS: Long?,
                       onImagePollingResult: (ImagePollingResult) -> Unit) {
        this.onImagePollingResultListener = onImagePollingResult
        // Example: start 1000 and duration 3000 give 4000.
        endTimeMS = if (startTimeMS != null) startTimeMS + (durationMS ?: 0) else 0
        pollingIntervalMS = (if (startTimeMS != null) 500 else 0).toLong()

        beginPolling(startTimeMS)
    }

    override fun resume(timeMS: Long?) {
        beginPolling(currentTime) // Ignore the parameter value and continue from the current position
    }

    override fun pause() {
        isStopped = true
        clearOperationQueue()
    }

    override fun stop() {
        pause()
        reset()
    }

    /**
     * If start was never called, the listener is null and results are dropped.
     */
    private fun beginPolling(requestTime: Long?) {
        isStopped = false

        fun onImage(bitmap: Bitmap, displayTime: Long) {
            onImagePollingResultListener?.invoke(ImagePollingSuccess(cameraGid, displayTime, ImageOutputBitmap(bitmap)))
        }
        fun onError(error: AMPError) {
            this.error = error
            enqueueError()
        }
        pollImage(cameraGid, sessionToken, imageSize, requestTime, ::onImage, ::onError)
    }

    private fun pollImage(
        cameraGid: String,
        sessionToken: String,
        imageSize: Size,
        requestTime: Long?,
        onImage: (Bitmap, Long) -> Unit,
        onError: (AMPError) -> Unit
    ) {
        if (isStopped) return
        // Keeps a single chain scheduled. A queued error report stays.
        handler.removeCallbacksAndMessages(pollToken)

        // The next poll is scheduled whether or not the bytes decode, so a bad image does not end
        // the chain.
        fun onResponse(imageBuffer: ByteArray) {
            if (isStopped) return
            currentTime = requestTime
            AMPUtil.getBitmap(imageBuffer)?.let {
                // A good frame cancels the pending error report, so failures lasting under 2.5 s
                // never reach the listener.
                resetError()
                onImage(it, getDisplayTime(requestTime))
            } ?: onError(AMPError.createByImagePollingError(AMPError.IMAGEPOLLING_CANNOT_DECODE))
            pollNextImage(requestTime, pollingIntervalMS, onImage, onError)
        }

        fun onSuccessError(error: Error) {
            if (isStopped) return
            onError(AMPError.createByImagePollingError(AMPError.IMAGEPOLLING_CANNOT_POLL))
            pollNextImage(requestTime, pollingIntervalMS, onImage, onError)
        }

        ampImageRepository.getImageSnapshot(
            AMPUtil.getImageSnapshotRequest(cameraGid, sessionToken, imageSize, requestTime),
            ::onResponse,
            ::onSuccessError
        )
    }

    /**
     * Clears both the queued polls and the pending error report.
     */
    private fun clearOperationQueue() = handler.removeCallbacksAndMessages(null)

    /**
     * A null time never ends. Example: with end 4000, time 4000 is still polled but 4500 ends.
     */
    private fun isEndOfFile(requestTime: Long?, endTimeMS: Long) = requestTime != null && requestTime > endTimeMS

    private fun getNextRequestTime(requestTime: Long?): Long? = requestTime?.plus(pollingIntervalMS)

    private fun getDisplayTime(requestTime: Long?): Long = requestTime ?: DateTime.now().millis

    private fun pollNextImage(
        requestTime: Long?,
        pollingInterval: Long,
        onImage: (Bitmap, Long) -> Unit,
        onError: (AMPError) -> Unit
    ) {
        // Tagged with pollToken so the next pollImage can drop it; the delay is zero in live mode.
        handler.postAtTime({
            if (isEndOfFile(getNextRequestTime(requestTime), endTimeMS)) {
                // No further poll is scheduled, so this EOF error reaches the listener 2.5 s later
                // through errorCallback.
                onError(AMPError.createByImagePollingError(AMPError.IMAGEPOLLING_EOF))
            }
            else {
                pollImage(
                    cameraGid,
                    sessionToken,
                    imageSize,
                    getNextRequestTime(requestTime),
                    onImage,
                    onError
                )
            }
        }, pollToken, SystemClock.uptimeMillis() + pollingInterval)
    }

    /**
     * Posting while one is pending adds another copy; the first to run clears the rest.
     */
    private fun enqueueError() {
        handler.postDelayed(errorCallback, 2500)
    }

    private fun resetError() {
        handler.removeCallbacks(errorCallback)
    }
}
