/*
 * Holds one typed link from a source to a target, all as text.
 */
package com.obtetra.bluenetworkclient.Response

data class CameraLink (
    val id: String,
    val target: String,
    val source: String,
    val type: String
)
