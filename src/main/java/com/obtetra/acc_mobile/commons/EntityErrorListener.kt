package com.obtetra.acc_mobile.commons

/**
 * A listener to handle error responses from a query and notify when the query is completed.
 */

class EntityErrorListener(private val entityNames: ArrayList<String>, private val entityIds: ArrayList<*>,
                          private val listener: AsyncResponse.Listener<ArrayList<String>>) : AsyncResponse.ErrorListener {
    override fun onErrorResponse(e: Error?) {
        // A placeholder keeps the count aligned with entityIds so completion still fires after
        // failures.
        entityNames.add("UnknownOutput")
        if (entityNames.size == entityIds.size) {
            listener.onResponse(entityNames)
        }
    }
}
