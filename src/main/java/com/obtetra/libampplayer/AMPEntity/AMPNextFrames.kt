/*
 * Bundles keyed video frames and audio buffers with their timestamp, elapsed time and duration.
 */
package com.obtetra.libampplayer.AMPEntity

import com.obtetra.libampplayer.AMPContainer.AMPVideoFrame

import java.util.HashMap

class AMPNextFrames(var video : HashMap<String, AMPVideoFrame>, var audio : HashMap<String, ByteArray>,
                    var timestamp : Long, var elapsed : Long, var duration: Long) {
}
