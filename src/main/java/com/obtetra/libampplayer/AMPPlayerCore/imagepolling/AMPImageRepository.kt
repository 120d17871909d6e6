/*
 * Contract for fetching one snapshot, reporting raw bytes or an Error through callbacks.
 */
package com.obtetra.libampplayer.AMPPlayerCore.imagepolling

interface AMPImageRepository {
    fun getImageSnapshot(
        snapshotRequest: ImageSnapshotRequest,
        onImage: (ByteArray) -> Unit,
        onError: (Error) -> Unit
    )
}
