/*
 * Carries a status and a result, both kept as plain strings.
 */
package com.obtetra.bluenetworkclient.Response

data class SnapshotUrlResponse(
        val status: String,
        val result: String
)
