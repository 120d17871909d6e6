/*
 * A scheme URI and value pair; TYPE keys these in AdaptationSetInfo's map.
 */
package com.obtetra.libampplayer.AMPModel

class SupplementalPropertyInfo(val schemeIdUri: String,
                                        val value: String) {

    enum class TYPE {
        ROTATION,
        SRD,
        AUDIO,
        UNKNOWN
    }
}
