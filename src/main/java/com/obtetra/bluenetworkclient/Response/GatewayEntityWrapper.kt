/*
 * Recursive tree node: each wrapper holds a list of child wrappers.
 */
package com.obtetra.bluenetworkclient.Response

import java.util.ArrayList

data class GatewayEntityWrapper(val entities: ArrayList<GatewayEntityWrapper>) {
}
