/*
 * Groups a digital output's hold mode, pulse duration and normally-closed circuit state, each
 * typed by its own class.
 */
package com.obtetra.bluenetworkclient.Response

data class DigitalOutput (
val outputModeIsHold: OutputModeIsHold,
val pulseDurationMs: PulseDurationMs,
val circuitStateNormallyClosed: CircuitStateNormallyClosed
)
