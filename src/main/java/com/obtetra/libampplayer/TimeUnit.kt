/*
 * Millisecond spans as Doubles, where YEAR is 365 × 86,400,000; NO_SUCH_OCCURRENCE is an Int
 * sentinel of -1.
 */
package com.obtetra.libampplayer

object TimeUnit {
    const val SECOND_MILLISECONDS = 1000.0
    const val MINUTES_MILLISECONDS = 60000.0
    const val HOUR_MILLISECONDS = 3600000.0
    const val DAY_MILLISECONDS = 86400000.0
    const val YEAR_MILLISECONDS = 31536000000.0
    const val MAX_VIDEO_DURATION_DAYS = 364.0
    const val NO_SUCH_OCCURRENCE = -1
}
