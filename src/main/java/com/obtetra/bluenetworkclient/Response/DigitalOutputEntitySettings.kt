/*
 * Nests one DigitalOutput value as its only field.
 */
package com.obtetra.bluenetworkclient.Response

data class DigitalOutputEntitySettings (
val digitalOutput: DigitalOutput
)
