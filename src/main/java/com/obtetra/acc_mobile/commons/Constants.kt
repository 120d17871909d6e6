/*
 * Holds app-wide constants in a companion object: timing thresholds and intervals in milliseconds,
 * media format strings, dialog tags, intercom call states and integer codes for alert actions.
 */
package com.obtetra.acc_mobile.commons

class Constants {

    companion object {
        /**
         * Declared with val because a Kotlin const cannot hold an array; callers pick values by
         * index.
         */
        val EXTENDED_VIDEO_INTERVAL_MS = intArrayOf(1500, 10000, 500)
        const val EXTENDED_VIDEO_SNAPSHOT_THRESH_MS = 2500
        const val RECORDED_VIDEO_REQUEST_THRESH_MS = 2500
        const val RECORDED_SNAPSHOT_THRESH_MS = 2500
        const val MEDIA_FORMAT = "jpeg"
        const val MEDIA_TYPE = "video"
        const val NOTIFICATION_CHANNEL_ID = "Default"
        const val TIMER_UPDATE_INTERVAL_MS = 400
        /**
         * Alert actions are consecutive codes from 0 through 5, so each action maps to its own
         * integer.
         */
        const val ALERT_ACTION_ASSIGN = 0
        const val ALERT_ACTION_UNASSIGN = 1
        const val ALERT_ACTION_ACK = 2
        const val ALERT_ACTION_PURGE = 3
        const val ALERT_ACTION_ACK_GRANT = 4
        const val ALERT_ACTION_ACK_DENY = 5
        /**
         * Two minutes in milliseconds: 2 * 60 * 1000 = 120000.
         */
        const val TWO_MINUTES = 2 * 60 * 1000
        const val EXPIRED_PASSWORD_DIALOG_TAG = "expired_password_dialog"
        const val SERVER_CERTIFICATE_DIALOG_TAG = "server_certificate_dialog"
        const val LOGIN_ERROR_DIALOG_TAG = "login_error_dialog"
        const val DIGITAL_OUTPUT_UNKNOWN = "UnknownOutput"
        const val INTERCOM_CALL_STATE_START = "Start"
        const val INTERCOM_CALL_STATE_END = "End"
        const val INTERCOM_CALL_STATE_PENDING = "Pending"
        /**
         * A Long literal, unlike the Int millisecond values above.
         */
        const val CONNECTION_RETRY_INTERVAL_MS = 60000L
    }
}
