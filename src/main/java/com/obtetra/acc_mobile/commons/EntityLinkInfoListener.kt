package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.models.response.EntityInfo

/**
 * A listener to collect entity infos for link infos and notify when the query is completed.
 */

class EntityLinkInfoListener(private val mainController: MainController, private val entityInfos: ArrayList<EntityInfo?>,
                             private val linkInfos: ArrayList<*>, private val listener: AsyncResponse.Listener<ArrayList<EntityInfo?>>) : AsyncResponse.Listener<EntityInfo> {
    override fun onResponse(entityInfo: EntityInfo) {
        entityInfos.add(entityInfo)
        if (entityInfos.size == linkInfos.size) {
            // Posted to the main thread once every link info has a result; the order follows
            // arrival, not linkInfos.
            mainController.postOnMainThread { listener.onResponse(entityInfos) }
        }
    }
}
