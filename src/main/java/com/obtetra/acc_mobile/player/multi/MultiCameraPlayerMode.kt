/*
 * Says whether a camera tile plays a live video stream or polls still images.
 */
package com.obtetra.acc_mobile.player.multi

enum class MultiCameraPlayerMode {
    VIDEOSTREAM, IMAGEPOLLING
}
