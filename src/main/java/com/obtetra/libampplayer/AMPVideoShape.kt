package com.obtetra.libampplayer

// Shape of video viewport
enum class AMPVideoShape {
    /**
     * Ordinals follow declaration order, so DEFAULT is 0 and FISHEYE is 1.
     */
    DEFAULT,
    FISHEYE
}
