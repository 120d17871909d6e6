package com.obtetra.bluenetworkclient.Response

import com.squareup.moshi.Json

/**
 * Identities
 *
 * @property users Collection of identities
 * @property NextPageLink Paging state to be used for querying next page of entities in query response
 * @property Count Count of the number of entities corresponding to the query
 */
data class BlueUsers(
    @Json(name = "Items") val users: ArrayList<BlueUser>,
    val NextPageLink: String,
    val Count: String
){}
