/*
 * Tags each packet as audio or video through AMPPacket.type.
 */
package com.obtetra.libampplayer.AMPContainer

enum class AMPPacketType {
    AUDIO,
    VIDEO
}
