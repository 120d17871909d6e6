/*
 * Playback states of the player, plus an unknown state.
 */
package com.obtetra.libampplayer.AMPEntity

enum class AMPPlayerStatus {
    UNKNOWN, PLAYING, BUFFERING, PAUSED, STOPPED, FINISHED
}
