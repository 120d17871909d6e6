/*
 * Callback interface for intercom UI events, covering button clicks and the timer ending.
 */
package com.obtetra.acc_mobile.commons

interface IntercomUtilityListener {
    fun onAnswerClicked()
    fun onMicClicked()
    fun onEndClicked()
    fun onTimerEnded()
}
