/*
 * Holds recorded-video timing values and a timestamp pattern; the last two are read-only outside.
 */
package com.obtetra.libampplayer

object RecordedVideo {

    val EXTENDED_VIDEO_INTERVAL_MS = intArrayOf(1500, 10000, 500)

    var REQUEST_THRESH_MS = 2500
        private set

    var VIDEO_START_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"
        private set
}
