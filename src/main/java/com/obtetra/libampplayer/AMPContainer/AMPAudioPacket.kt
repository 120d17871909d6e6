/*
 * Carries one encoded audio unit, typed AUDIO, with timing values and its decoder.
 */
package com.obtetra.libampplayer.AMPContainer

import android.media.MediaCodec
import java.lang.ref.WeakReference

class AMPAudioPacket : AMPPacket {
    override var type: AMPPacketType = AMPPacketType.AUDIO
    var isKeyframe = false
    var timeBase = 0.0
    var duration : Long = 0
    var dts : Long = 0
    var pts : Long = 0
    var timestamp : Long = 0
    var elapsed : Long = 0
    lateinit var data : ByteArray
    /**
     * Weak, so holding the packet does not keep the codec alive.
     */
    lateinit var decoder : WeakReference<MediaCodec>
}
