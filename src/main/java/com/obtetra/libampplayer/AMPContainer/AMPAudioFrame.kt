/*
 * Holds one block of audio bytes with its length and timing values.
 */
package com.obtetra.libampplayer.AMPContainer

class AMPAudioFrame (var data: ByteArray, var size: Int) {
    var duration: Long = 0
    var timestamp: Long = 0
    var elapsed : Long = 0
}
