/*
 * Indexes 0 to 6 name a tile's fields; COUNT, 7, is one past the last.
 */
package com.obtetra.libampplayer

object TileInfo{
    const val ID = 0
    const val COORDINATE_X = 1
    const val COORDINATE_Y = 2
    const val WIDTH = 3
    const val HEIGHT = 4
    const val MAX_WIDTH = 5
    const val MAX_HEIGHT = 6
    const val COUNT = 7
}
