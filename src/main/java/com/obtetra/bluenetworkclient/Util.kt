/*
 * Network setup and device facts for the cloud client. initObtetraCloudService builds one OkHttp
 * client with equal connect, read and write timeouts and a cookie-capturing interceptor. It hands
 * that client to Retrofit with a Gson converter and returns the client and the generated
 * BlueService together in BlueServiceClient. Because the interceptor writes to preferences, saving
 * cookies is a side effect of any call made through the client. The other members are plain reads
 * of Build and of the package info.
 */
package com.obtetra.bluenetworkclient

import android.content.Context
import android.os.Build
import com.google.gson.GsonBuilder
import com.obtetra.bluenetworkclient.PreferenceHelper.set
import okhttp3.Cookie
import okhttp3.OkHttpClient
import org.joda.time.DateTime
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class Util {
    companion object {
        /**
         * Each of these properties reads Build on every access.
         */
        val deviceManufacturer: String
            get() = Build.MANUFACTURER

        val deviceModel: String
            get() = Build.MODEL

        val deviceCodename: String
            get() = Build.DEVICE

        val osVersion: String
            get() = Build.VERSION.RELEASE

        /**
         * Builds the cloud service on baseUrl, which must end with "/". Every response that sets
         * cookies (the login does) stores them in the default preferences as one Cookie header
         * value under PREF_COOKIE, and the earliest expiry as an ISO date under
         * PREF_COOKIE_EXPIRING_DATE.
         */
        fun initObtetraCloudService(context: Context, baseUrl: String): BlueServiceClient {
            val gson = GsonBuilder().create()
            val httpClient = OkHttpClient.Builder()
                .connectTimeout(Constants.TIMEOUT_SECS.toLong(), TimeUnit.SECONDS)
                .readTimeout(Constants.TIMEOUT_SECS.toLong(), TimeUnit.SECONDS)
                .writeTimeout(Constants.TIMEOUT_SECS.toLong(), TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    val response = chain.proceed(chain.request())
                    // Cookies are parsed against the request's URL, so domain and path rules
                    // apply, and the parser drops malformed Set-Cookie headers.
                    val cookies = Cookie.parseAll(response.request().url(), response.headers())
                    if (cookies.isNotEmpty()) {
                        val prefs = PreferenceHelper.defaultPrefs(context.applicationContext)
                        // The stored value is replaced, not merged, each time a response sets
                        // cookies. Example: cookies a=1 and b=2 are stored as "a=1; b=2".
                        prefs[Constants.PREF_COOKIE] = cookies.joinToString("; ") { it.name() + "=" + it.value() }
                        // minOf picks the earliest expiresAt in milliseconds, which DateTime
                        // renders as ISO 8601 in the default time zone.
                        prefs[Constants.PREF_COOKIE_EXPIRING_DATE] = DateTime(cookies.minOf { it.expiresAt() }).toString()
                    }
                    // The response is passed on as it came, so callers still read its body.
                    response
                }
                .build()
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

            // The same OkHttpClient is returned alongside the service.
            return BlueServiceClient(httpClient, retrofit.create(BlueService::class.java))
        }

        /**
         * With stripSuffix, only the part before the first "-" is returned ("3.1.0-qa" gives
         * "3.1.0"). A missing version name gives "".
         */
        fun getCurrentApkReleaseVersionName(context: Context, stripSuffix: Boolean): String {
            val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
            // substringBefore returns the whole string when there is no '-', so "3.1.0" stays
            // "3.1.0".
            return if (stripSuffix) versionName.substringBefore('-') else versionName
        }

        /**
         * versionCode is deprecated since API 28 in favour of longVersionCode. The warning is
         * suppressed and the Int value is returned.
         */
        @Suppress("DEPRECATION")
        fun getCurrentApkReleaseVersionCode(context: Context): Int =
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }
}
