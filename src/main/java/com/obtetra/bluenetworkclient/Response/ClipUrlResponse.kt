/*
 * Carries a clip's id, an Id and a Uri as three read-only strings, compared by value.
 */
package com.obtetra.bluenetworkclient.Response

data class ClipUrlResponse(
    val clipId: String,
    val Id: String,
    val Uri: String
)
