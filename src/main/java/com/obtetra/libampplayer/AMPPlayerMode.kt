package com.obtetra.libampplayer

/**
 * Enum describes the functionality of ampplayer.
 * this identifier will be used to find correct [AMPPlayerBase] it will use to operate.
 */
enum class AMPPlayerMode(val value: String) {
    /**
     * Each value string is the class name plus the constant, e.g. "AMPPlayerMode.LIVE".
     */
    LIVE("AMPPlayerMode.LIVE"),
    PLAYBACK("AMPPlayerMode.PLAYBACK"),
    IMAGEPOLL("AMPPlayerMode.IMAGEPOLL")
}
