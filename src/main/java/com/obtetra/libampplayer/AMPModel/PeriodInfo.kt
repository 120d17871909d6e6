/*
 * Holds the list of adaptation sets found in one period.
 */
package com.obtetra.libampplayer.AMPModel

import java.util.ArrayList

class PeriodInfo (
    val adaptionSetInfo: ArrayList<AdaptationSetInfo>
)
