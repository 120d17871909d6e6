/*
 * Holds one device's name, link speed, Ip and receive and transmit byte rates, all as Strings, so
 * parse the rates before doing arithmetic.
 */
package com.obtetra.bluenetworkclient.Response

data class Device (
val Name: String,
val LinkSpeed: String,
val Ip: String,
val RxBytePerSec: String,
val TxBytePerSec: String
)
