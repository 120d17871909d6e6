/*
 * Moshi model of a duration setting: id, default, current value (JSON key val), minimum and
 * maximum.
 */
package com.obtetra.bluenetworkclient.Response

import com.squareup.moshi.Json

data class PulseDurationMs(
    val def: Int,
    @Json(name = "val") val value: Int,
    val max: Int,
    val min: Int,
    val id: String
)
