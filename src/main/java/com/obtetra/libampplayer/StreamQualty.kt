/*
 * Integer codes for stream quality: LOW 0, AUTO 1, HIGH 2.
 */
package com.obtetra.libampplayer

object StreamQualty {
    const val LOW = 0
    const val AUTO = 1
    const val HIGH = 2
}
