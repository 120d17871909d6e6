/*
 * Parameters naming a camera, media kind, quality and time, read by Moshi.
 */
package com.obtetra.bluenetworkclient.Response

import com.squareup.moshi.Json

data class P2pMediaParams(
    val cameraId: String,
    val media: String,
    val quality: String,
    @Json(name = "t") val time: String
)
