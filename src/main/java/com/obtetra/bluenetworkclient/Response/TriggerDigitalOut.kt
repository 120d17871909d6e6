/*
 * Data holder pairing a digital output trigger's id, entity id and toggle flag.
 */
package com.obtetra.bluenetworkclient.Response

data class TriggerDigitalOut(
        val id: String,
        val entityId: String,
        val isToggle: Boolean
)
