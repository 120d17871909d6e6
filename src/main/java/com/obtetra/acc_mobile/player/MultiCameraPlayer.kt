/*
 * Wraps a MultiCameraPlayerManager and forwards the playback controls to it. The listener set here
 * is also handed to the manager, so both report to the same weakly held receiver. addCameras
 * checks each camera's connection status before anything reaches the manager. Connected cameras
 * are added and started, and the others produce an error callback instead. areAllPlayersStopped
 * answers by reading the status of each player in the manager's players map.
 */
package com.obtetra.acc_mobile.player

import android.util.Size
import com.obtetra.acc_mobile.data.ConnectionResult
import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.data.objects.Camera
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.player.multi.MultiCameraPlayerListener
import com.obtetra.acc_mobile.player.multi.MultiCameraPlayerManager
import com.obtetra.acc_mobile.player.multi.MultiCameraPlayerMode
import com.obtetra.acc_mobile.player.multi.manager.MultiCameraPlayerControls
import com.obtetra.acc_mobile.utils.Util
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus
import java.lang.ref.WeakReference

class MultiCameraPlayer(private var manager: MultiCameraPlayerManager): MultiCameraPlayerControls {
    private var listener: WeakReference<MultiCameraPlayerListener>? = null

    /**
     * Pass the same WeakReference to both this class and the manager, so the listener can still be
     * garbage collected while either one holds it.
     */
    fun setMultiCameraPlayerListener(listener: WeakReference<MultiCameraPlayerListener>) {
        this.listener = listener
        manager.listener = listener
    }

    fun addCameras(cameras: List<Camera>) {
        // Locks the caller's list for the whole loop, so other code that synchronizes on the same
        // list cannot change it mid-iteration.
        synchronized(cameras) {
            for (c in cameras) {
                val status = Util.getCameraConnectionStatus(c.gidCamera)
                if (status.status == ConnectionResult.Status.CONNECTED) {
                    addCamera(c, true)
                } else {
                    // If no listener was set, or its referent has been collected, the error is
                    // dropped without notice.
                    this.listener?.get()?.errorDidReceived(c.gidCamera, status.errorBundle)
                }
            }
        }
    }

    // MultiCameraPlayerControls
    override fun addCamera(camera: Camera, start: Boolean) { manager.addCamera(camera, true) }

    override fun playCamera(gid: GidCamera) { manager.playCamera(gid) }

    override fun playAll() { manager.playAll() }

    override fun stopCamera(gid: GidCamera) { manager.stopCamera(gid) }

    override fun stopAll() { manager.stopAll() }

    override fun releasePlayer() { manager.releasePlayer() }

    override fun getStatusForCamera(gid: GidCamera): AMPPlayerStatus {
        TODO("not implemented")
    }

    override fun getFullStreamResolutionForCamera(gid: GidCamera): Size {
        TODO("not implemented")
    }

    override fun fetchManifest(camera: Camera, baseUrl: String, gateway: Gateway) {
        TODO("not implemented")
    }

    override fun addStream(camera: Camera, mode: MultiCameraPlayerMode, baseUrl: String) {
        TODO("not implemented")
    }

    //region MultiCameraPlayer protocol
    fun areAllPlayersStopped(): Boolean =
        manager.players.values.find {
            // The result is true when no player has a status other than FINISHED or STOPPED, so an
            // empty players map also gives true.
            it.status != AMPPlayerStatus.FINISHED && it.status != AMPPlayerStatus.STOPPED
        } == null
    //endregion
}
