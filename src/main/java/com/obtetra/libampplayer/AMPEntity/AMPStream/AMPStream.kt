/*
 * Mutable base record of a stream's id, URLs, codec, rotation, pixel size and optional downloader,
 * extended by audio and video streams.
 */
package com.obtetra.libampplayer.AMPEntity.AMPStream

import android.util.Size

import com.obtetra.libampplayer.AMPEntity.AMPRotation
import com.obtetra.libampplayer.AMPSource.AMPSourceStreamDownloader

open class AMPStream(
    var id: String,
    var contentUrl: String,
    var streamUrl: String,
    var codec: String?,
    var rotation: AMPRotation,
    var resolution: Size,
    var downloader: AMPSourceStreamDownloader?
)
