/*
 * Moshi model for one output's id, default flag and hold-or-pulse setting.
 */
package com.obtetra.bluenetworkclient.Response

import com.squareup.moshi.Json

data class OutputModeIsHold(
    val def: Boolean,
    @Json(name = "val") val holdOrPulse: Boolean,
    val id: String
)
