/*
 * Adapts the app's ApiClient to the player library's image repository. Each snapshot request
 * becomes one mediaGet call for a JPEG from the video source. The raw bytes go to onImage, and a
 * failure goes to onError as an Error built from the ErrorBundle's message.
 */
package com.obtetra.acc_mobile.player.imagepolling

import com.obtetra.acc_mobile.exception.ErrorBundle
import com.obtetra.acc_mobile.networks.ApiClient
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.AMPImageRepository
import com.obtetra.libampplayer.AMPPlayerCore.imagepolling.ImageSnapshotRequest

class AMPImageRepositoryImpl(private val apiClient: ApiClient) : AMPImageRepository {
    override fun getImageSnapshot(snapshotRequest: ImageSnapshotRequest,
                         onImage: (ByteArray) -> Unit,
                         onError: (Error) -> Unit) {
        apiClient.mediaGet(
                snapshotRequest.cameraGid,
                snapshotRequest.sessionToken,
                "jpeg",
                "video",
                snapshotRequest.requestSize,
                snapshotRequest.timestamp,
                snapshotRequest.maxTimeThreshold,
                snapshotRequest.minTimeThreshold,
                ResponseHandler.Listener { bytes -> onImage(bytes) },
                ResponseHandler.ErrorListener { error: ErrorBundle ->
                    onError(Error(error.getErrorMessage()))
                }
        )
    }
}
