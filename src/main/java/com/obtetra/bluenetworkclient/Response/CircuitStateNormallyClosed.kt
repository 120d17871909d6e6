/*
 * Holds a circuit's id, a default flag and a current flag.
 */
package com.obtetra.bluenetworkclient.Response

import com.squareup.moshi.Json

data class CircuitStateNormallyClosed(
    val def: Boolean,
    @Json(name = "val") val value: Boolean,
    val id: String
    )
