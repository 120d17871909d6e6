/*
 * Gives the retry client the camera's current player and polling service, and restarts a camera on
 * request.
 */
package com.obtetra.acc_mobile.player.multi

import com.obtetra.acc_mobile.data.gid.GidCamera
import com.obtetra.libampplayer.AMPPlayer

interface MultiCameraPlayerRetryClientListener {
    fun getPlayer(gid: GidCamera): AMPPlayer?
    fun getService(gid: GidCamera): MultiCameraImagePollingService?
    fun restartCamera(gid: GidCamera)
}
