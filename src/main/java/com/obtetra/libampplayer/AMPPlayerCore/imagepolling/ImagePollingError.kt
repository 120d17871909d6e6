/*
 * Failure result for one camera, sent once a delayed error report fires.
 */
package com.obtetra.libampplayer.AMPPlayerCore.imagepolling

import com.obtetra.libampplayer.AMPEntity.AMPError

data class ImagePollingError(val cameraGid: String, val error: AMPError) : ImagePollingResult()
