/*
 * PoE state for one port: power flag, two budgets, usage and status.
 */
package com.obtetra.bluenetworkclient.Response

data class PoePort(
    val power: Boolean,
    val budget: Int,
    val classbudget: Int,
    val usage: Int,
    val status: String
)
