/*
 * Retries fetching cameras by id after an earlier request failed, asking the site for each camera
 * again through the socket client. A successful reply goes to the controller as a camera update
 * for gidSite. A resource-not-found error means the camera was removed, so it is deleted locally
 * and a camera event and a camera-list update are posted. Both paths drop the id from a shared
 * synchronized set. socketClient, site and gidSite must be non-null when the callbacks run.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.data.events.notification.CameraEvent
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.data.objects.Site
import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.exception.SocketErrorBundle
import com.obtetra.acc_mobile.models.response.CameraInfo
import com.obtetra.acc_mobile.networks.ApiClient
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import java.util.Collections

internal class CameraUpdateRetryListener(private val controller: MainController,
                                         private val cameraIds: ArrayList<String>,
                                         private val socketClient: ApiClient?,
                                         private val site: Site?,
                                         private val gidSite: GidSite?) : ResponseHandler.ErrorListener {

    override fun onErrorResponse(errorBundle: ErrorBundle) {
        // Built fresh on each call, so ids from an earlier failure are not carried over; for
        // example, cameraIds ["a","b"] give a set of two that empties as both replies come back.
        val pendingRetryIds = Collections.synchronizedSet(HashSet<String>())
        pendingRetryIds.addAll(cameraIds)

        // Iterating under the set's own lock makes removals on other threads wait until all
        // requests are sent.
        synchronized(pendingRetryIds) {
            for (cameraId in pendingRetryIds) {
                socketClient!!.cameraGet(site!!.sessionToken, cameraId, object : ResponseHandler.Listener<CameraInfo> {
                    override fun onResponse(cameraInfo: CameraInfo) {
                        controller.processCameraUpdateReceived(cameraInfo, gidSite!!)
                        pendingRetryIds.remove(cameraId)
                    }
                }) { errorBundle ->
                    if (errorBundle is SocketErrorBundle) {
                        run {
                            // -8: the camera no longer exists on the site
                            if (errorBundle.errorCode == SocketErrorBundle.resourceNotFound) {
                                // The event below uses the stored camera's own gidCamera, not the
                                // one built here.
                                val gidCamera = GidCamera(gidSite, cameraId)
                                val oldCamera = controller.getCamera(gidCamera)
                                if (oldCamera != null) {
                                    controller.logger.info("Notification: process camera notification failed: " + oldCamera.name)
                                    controller.deleteCamera(gidCamera)
                                    val cameraEvent = CameraEvent(oldCamera.gidCamera)
                                    controller.postCameraEvent(cameraEvent)
                                    controller.postCameraListUpdateEvent()
                                } else {
                                    controller.logger.info("Notification: process camera notification failed: Camera is null")
                                }
                            } else {
                                // Other socket error codes are only logged and the camera is kept.
                                controller.logger.info("Notification: process camera notification failed")
                            }
                        }
                    } else {
                        controller.logger.warn("Notification: process camera notification failed: " + errorBundle.errorMessage)
                    }
                    pendingRetryIds.remove(cameraId)
                }
            }
        }
    }
}
