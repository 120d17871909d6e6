package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.models.response.EntityInfo

/**
 * A listener to collect entity names and notify when the query is completed.
 */

class EntityCollectListener(private val entityNames: ArrayList<String>, private val entityIds: ArrayList<*>,
                            private val listener: AsyncResponse.Listener<ArrayList<String>>) : AsyncResponse.Listener<EntityInfo> {
    override fun onResponse(entityInfo: EntityInfo) {
        entityNames.add(entityInfo.name)
        // Shared list with EntityErrorListener; fires once names match the id count, e.g. after
        // the third of 3 results.
        if (entityNames.size == entityIds.size) {
            listener.onResponse(entityNames)
        }
    }
}
