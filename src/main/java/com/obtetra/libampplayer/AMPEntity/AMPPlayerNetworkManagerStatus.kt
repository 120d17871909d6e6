/*
 * States reported by the player's network manager.
 */
package com.obtetra.libampplayer.AMPEntity

enum class AMPPlayerNetworkManagerStatus {
    UNKNOWN, BUFFERING, STREAMING, TRANSITIONING, FINISHED, STOPPED
}
