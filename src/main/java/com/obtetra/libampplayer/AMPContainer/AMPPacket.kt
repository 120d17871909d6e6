/*
 * Common supertype whose type property tells audio packets from video packets.
 */
package com.obtetra.libampplayer.AMPContainer

interface AMPPacket {
    var type: AMPPacketType
}
