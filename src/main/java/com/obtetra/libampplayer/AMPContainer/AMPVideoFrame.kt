/*
 * Holds one decoded picture as Y, U and V planes with its size and timing.
 */
package com.obtetra.libampplayer.AMPContainer

class AMPVideoFrame {
    var width = 0
    var height = 0
    var pts : Long = 0
    var timebase :Double = 0.0
    var elapsed : Long = 0
    var timestamp : Long = 0
    var duration : Long = 0
    lateinit var data : YUV

    /**
     * Stores the given arrays, not copies; data must be set before it is read.
     */
    fun setData(y: ByteArray, u: ByteArray, v: ByteArray) {
        data = YUV(y, u, v)
    }

    class YUV(
            var y: ByteArray,
            var u: ByteArray,
            var v: ByteArray
    )
}
