/*
 * Holds an optional OkHttpClient together with a BlueService instance.
 */
package com.obtetra.bluenetworkclient

import okhttp3.OkHttpClient

data class BlueServiceClient(val httpClient: OkHttpClient?,
                             val blueService: BlueService) {

}
