package com.obtetra.bluenetworkclient.Response

import com.squareup.moshi.Json

/**
 * Class used to catch a page of retrieved Alarms
 */
data class Alarms(
    @Json(name = "@odata.context") val odataContext: String,
    @Json(name = "@odata.nextLink") val odataNextLink: String,
    val value: ArrayList<Alarm>
){}
