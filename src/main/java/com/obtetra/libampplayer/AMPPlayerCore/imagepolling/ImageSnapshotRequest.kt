/*
 * Parameters for one snapshot request: camera, session token and size (400 by 400 by default),
 * plus an optional timestamp and time thresholds as strings.
 */
package com.obtetra.libampplayer.AMPPlayerCore.imagepolling

import android.util.Size

data class ImageSnapshotRequest(val cameraGid: String,
                                val sessionToken: String,
                                val requestSize: Size = Size(400, 400),
                                val timestamp: String? = null,
                                val minTimeThreshold: String? = null,
                                val maxTimeThreshold: String? = null)
