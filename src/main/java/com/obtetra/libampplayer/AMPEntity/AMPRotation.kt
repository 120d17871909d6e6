package com.obtetra.libampplayer.AMPEntity

/**
 * UNKNOWN and R0 both leave an ROI unchanged in AMPROI.rotate.
 */
enum class AMPRotation {
    UNKNOWN, R0, R90, R180, R270
}
