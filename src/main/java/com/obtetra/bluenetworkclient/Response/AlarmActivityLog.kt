package com.obtetra.bluenetworkclient.Response

/**
 * LogActivityList
 *
 * Details describing actions taken on an alarm
 *
 * @param Timestamp Timestamp of when the action was taken
 * @param UserId UserId of the user taking the action
 * @param Action Action taken
 * @param Context Context providing more details about the action taken
 */
data class AlarmActivityLog(
    val Timestamp: String,
    val UserId: String,
    val Action: String,
    val Context: String
){}
