package com.obtetra.bluenetworkclient.Response

/**
 * PropertiesChangeRequest
 *
 * The changes to be made to an alarm
 *
 * @property Action Action to be taken on an alarm.
 * @property Context Reason for the change.
 */
data class AlarmChangeRequest(
    val Action: String,
    val Context: String
){}
