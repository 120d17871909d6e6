package com.obtetra.bluenetworkclient.Response

import java.util.ArrayList

/**
 * Count is held as a String, so parse it before doing any arithmetic or comparison.
 */
data class Clusters(
val Items : ArrayList<Cluster>,
val NextPageLink : String,
val Count: String
)
