/*
 * Holds compile-time constants (preference keys, the timeout, API path prefixes and base URLs) in
 * a companion object, read as Constants.NAME.
 */
package com.obtetra.bluenetworkclient

class Constants {
    companion object {
        //PREF KEYS
        const val PREF_COOKIE = "cookie"
        const val PREF_COOKIE_EXPIRING_DATE = "expiring_date"
        const val PREF_LOCALE = "locale"
        const val DEFAULT_REGION = "USA"

        //Defaults
        const val TIMEOUT_SECS = 60

        //Blue API
        const val API_VERSION = "api/v1/"
        const val API_VERSION_V2 = "api/v2/"
        const val API_VERSION_V4 = "api/v4/"

        //Blue EULA
        const val BLUE_EULA = "https://docs.example/public-documents/eula.html"

        //Blue
        const val BASE_URL_BLUE = "https://cloud.example/"
        const val BASE_URL_DEBUG = "https://ci.example/"
        const val BASE_URL_QA = "https://qa.example/"
    }
}
