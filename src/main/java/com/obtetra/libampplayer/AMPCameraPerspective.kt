/*
 * Lists camera viewing perspectives: a default and three fisheye mounting positions.
 */
package com.obtetra.libampplayer

enum class AMPCameraPerspective {
    DEFAULT,
    FISHEYE_WALL,
    FISHEYE_CEILING,
    FISHEYE_FLOOR
}
