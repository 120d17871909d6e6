/*
 * Chooses whether video, audio or both are handled.
 */
package com.obtetra.libampplayer.AMPEntity

enum class AMPOption {
    VIDEO, AUDIO, VIDEO_AND_AUDIO
}
