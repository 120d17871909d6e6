/*
 * Callbacks for handing over data buffers tagged with an integer state, for download errors, and
 * for completion.
 */
package com.obtetra.libampplayer.AMPSource

import com.obtetra.libampplayer.AMPEntity.AMPError
import java.nio.ByteBuffer

interface AMPSourceStreamDownloaderListener {
    fun sendData(buffer: ByteBuffer, state: Int)
    fun onDownloadError(error: AMPError)
    fun onDownloadFinished()
}
