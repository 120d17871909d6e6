/*
 * Groups PoE port entries with one overall maximum budget value.
 */
package com.obtetra.bluenetworkclient.Response

import java.util.ArrayList

data class PoePorts(val ports: ArrayList<PoePort>, val budgetmax: Int)
