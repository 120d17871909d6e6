/*
 * Adapts a Retrofit callback for an MPD download to the app's listener pair. A body read as a
 * string goes to listener. A transport failure or a missing body becomes an ApiErrorBundle for
 * errorListener.
 */
package com.obtetra.acc_mobile.commons

import com.obtetra.acc_mobile.data.objects.Camera
import com.obtetra.acc_mobile.data.objects.Gateway
import com.obtetra.acc_mobile.data.objects.Site
import com.obtetra.acc_mobile.exception.ApiErrorBundle
import com.obtetra.acc_mobile.networks.socket.io.ResponseHandler
import java.io.InvalidObjectException
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MpdRestCallback(
    private val time: String?,
    private val gateway: Gateway,
    private val site: Site,
    private val camera: Camera,
    private val errorListener: ResponseHandler.ErrorListener,
    private val listener: ResponseHandler.Listener<String>
) : Callback<ResponseBody> {

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        // The bundle wraps a new RuntimeException and carries the failure's cause only as message
        // text.
        errorListener.onErrorResponse(ApiErrorBundle(RuntimeException(), "MPD Request failed: " + t.message))
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        val mpdCorrupted = "Corrupted MPD: Invalid payload, expected a string"

        // Retrofit gives a null body for non-2xx responses, so HTTP error statuses also end up
        // here. string() reads the whole body and closes it.
        val mpd = response.body()?.string() ?: run {
            errorListener.onErrorResponse(ApiErrorBundle(InvalidObjectException("Invalid payload"), mpdCorrupted))
            // Returning here keeps listener from being called for a missing payload.
            return
        }

        listener.onResponse(mpd)
    }
}
