package com.obtetra.libampplayer.AMPModel

import java.util.ArrayList

/**
 * Holds one period's adaptation sets and keeps the given list itself.
 */
internal class PeriodInfo (
    val adaptionSetInfo: ArrayList<AdaptationSetInfo>
)
