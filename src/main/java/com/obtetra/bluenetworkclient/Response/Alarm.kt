/*
 * Holds one alarm record as an immutable data class, so equals, hashCode, copy and toString are
 * generated from its constructor properties. Every field is a non-null String, including times,
 * ids and FalseAlarm, so callers must parse them themselves.
 */
package com.obtetra.bluenetworkclient.Response

/**
 * None of the 33 parameters has a default, so every value must be supplied. Because all share one
 * type, a call that swaps two positional arguments still compiles, and named arguments guard the
 * order.
 */
data class Alarm (
                 val Id: String,
                 val Created: String,
                 val Description: String,
                 val Status: String,
                 val StartTime: String,
                 val EndTime: String,
                 val EventId: String,
                 val TenantId: String,
                 val EventStartTime: String,
                 val EventEndTime: String,
                 val DeviceId: String,
                 val CameraId: String,
                 val ClipId: String,
                 val ReviewComment: String,
                 val FalseAlarm: String,
                 val LocationId: String,
                 val LocationName: String,
                 val Modified: String,
                 val ModifiedById: String,
                 val ModifiedByName: String,
                 val ActivityClass: String,
                 val Reviewers: String,
                 val History: String,
                 val Contacts: String,
                 val ActionPerformedTime: String,
                 val ActionPerformedById: String,
                 val ActionPerformedByName: String,
                 val ProxiedTenant_Id: String,
                 val ProxiedEntity_Id: String,
                 val OriginatingTenantName: String,
                 val EventName: String,
                 val CameraName: String,
                 val DeviceName: String
) {
}
