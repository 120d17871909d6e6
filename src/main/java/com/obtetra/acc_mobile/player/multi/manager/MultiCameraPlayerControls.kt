/*
 * Declares the operations a multi-camera player offers, keyed by camera: start or stop one or all,
 * release the player, read status and full-stream resolution, and add cameras, streams and
 * manifests.
 */
package com.obtetra.acc_mobile.player.multi.manager

import android.util.Size

import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.acc_mobile.data.objects.Camera
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.player.multi.MultiCameraPlayerMode
import com.obtetra.libampplayer.AMPEntity.AMPPlayerStatus

interface MultiCameraPlayerControls {
    fun playCamera(gid: GidCamera)
    fun stopCamera(gid: GidCamera)
    fun playAll()
    fun stopAll()
    fun releasePlayer()
    fun getStatusForCamera(gid: GidCamera): AMPPlayerStatus
    fun getFullStreamResolutionForCamera(gid: GidCamera): Size
    fun addCamera(camera : Camera, start: Boolean)
    /**
     * The pixel-based automatic manager prepends baseUrl to each background stream's content URL.
     */
    fun addStream(camera: Camera, mode: MultiCameraPlayerMode, baseUrl: String)
    fun fetchManifest(camera: Camera, baseUrl: String, gateway: Gateway)
}
