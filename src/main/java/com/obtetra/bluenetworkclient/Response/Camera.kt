/*
 * Holds one camera record as immutable text fields, so even flags such as Active or Connected and
 * sizes such as DefaultWidth arrive as strings that callers must parse themselves.
 */
package com.obtetra.bluenetworkclient.Response

/**
 * As a data class, two cameras compare equal only when all twenty-six fields match, and copy()
 * replaces single fields.
 */
data class Camera (
    val Id: String,
    val RemoteId: String,
    val Active: String,
    val DeviceId: String,
    val Capabilities: String,
    val Connected: String,
    val ConnectedWithSite: String,
    val ConnectionState: String,
    val ConnectionStatus: String,
    val DefaultHeight: String,
    val DefaultWidth: String,
    val FirmwareVersion: String,
    val Site: String,
    val LocationId: String,
    val LogicalId: String,
    val Manufacturer: String,
    val Model: String,
    val Name: String,
    val OperatingPriority: String,
    val PhysicalAddress: String,
    val RecordData: String,
    val Serial: String,
    val IsDisconnected: String,
    val Disarmed: String,
    val Links: String,
    val IpAddress: String
)
