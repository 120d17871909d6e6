/*
 * A callback that receives one AMPStream to configure.
 */
package com.obtetra.libampplayer.AMPStreamProvider

import com.obtetra.libampplayer.AMPEntity.AMPStream.AMPStream

interface StreamProviderListener {
    fun configureStream(stream: AMPStream)
}
