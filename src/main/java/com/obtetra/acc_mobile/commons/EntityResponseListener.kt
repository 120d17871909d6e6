package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.models.response.EntityInfo
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler

/**
 * A simple listener to pass on success response from a query to get an entity.
 */

class EntityResponseListener(private val listener: AsyncResponse.Listener<EntityInfo>) : ResponseHandler.Listener<EntityInfo> {
    /**
     * Adapts a socket ResponseHandler result to AsyncResponse; errors are not handled here.
     */
    override fun onResponse(entityInfo: EntityInfo) {
        listener.onResponse(entityInfo)
    }
}
