/*
 * Pairs a group identifier with a scheduled identifier; Profile holds a list of these.
 */
package com.obtetra.bluenetworkclient.Response

data class Policy (
    val GroupId: String,
    val ScheduledId: String)
