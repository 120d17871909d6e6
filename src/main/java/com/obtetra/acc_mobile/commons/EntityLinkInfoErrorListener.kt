package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.models.response.EntityInfo

/**
 * A listener to handle error responses from a query to get entity linkInfo and notify when the query is completed.
 */

class EntityLinkInfoErrorListener(private val mainController: MainController, private val entityInfos: ArrayList<EntityInfo?>,
                                  private val linkInfos: ArrayList<*>, private val listener: AsyncResponse.Listener<ArrayList<EntityInfo?>>) : AsyncResponse.ErrorListener {
    override fun onErrorResponse(e: Error?) {
        // A placeholder entry keeps the count matching linkInfos, so a failed query does not stall
        // completion on the main thread.
        entityInfos.add(EntityInfo("UnknownOutput", "UnknownOutput"))
        if (entityInfos.size == linkInfos.size) {
            mainController.postOnMainThread { listener.onResponse(entityInfos) }
        }
    }
}
