/*
 * Top-level parsed data: periods plus profile, type, buffering, availability and duration
 * attributes, kept as raw strings.
 */
package com.obtetra.libampplayer.AMPModel

import java.util.ArrayList

class MPDInfo (
    val periodInfos: ArrayList<PeriodInfo>,
    val profile: String,
    val type: String,
    val minBufferTime: String,
    val availabilityStartTime: String,
    val availabilityEndTime: String,
    val duration: String
)
