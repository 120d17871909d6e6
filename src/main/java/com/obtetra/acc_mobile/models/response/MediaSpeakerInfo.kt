/*
 * Describes whether a speaker is enabled and which audio content types it accepts, with
 * speakerEnableKey naming the flag's key.
 */
package com.obtetra.acc_mobile.models.response

import com.obtetra.acc_mobile.data.Constant

data class MediaSpeakerInfo(
    val speakerEnabled : Boolean,
    val availableAudioCodecs : Array<Constant.AudioContentType>) {

    companion object {
        val speakerEnableKey = "speakerEnabled"
    }

    /**
     * Compares the array by contents, since the data class default would compare array references
     * and make equal codec lists unequal; hashCode uses contentHashCode to match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MediaSpeakerInfo

        if (speakerEnabled != other.speakerEnabled) return false
        if (!availableAudioCodecs.contentEquals(other.availableAudioCodecs)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = speakerEnabled.hashCode()
        result = 31 * result + availableAudioCodecs.contentHashCode()
        return result
    }
}
