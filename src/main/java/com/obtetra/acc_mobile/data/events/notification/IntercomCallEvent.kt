/*
 * Wraps an incoming intercom call together with its site and an optional camera id, so the event
 * can be passed between Android components as a Parcelable. The Parcel constructor must read the
 * fields in the same order that writeToParcel writes them. Equality ignores the call itself.
 */
package com.obtetra.acc_mobile.data.events.notification

import android.os.Parcel
import android.os.Parcelable

import com.obtetra.acc_mobile.data.gid.GidSite
import com.obtetra.acc_mobile.data.objects.InterCom.IntercomCall

import kotlin.TypeCastException

class IntercomCallEvent(val gidSite: GidSite, val cameraId: String?, val intercomCall: IntercomCall) : Parcelable {
    /**
     * Reads the server gid, the camera id and then the call; if the call is missing, it throws
     * TypeCastException instead of building an event without one.
     */
    constructor(parcel: Parcel) : this(
        GidSite(parcel.readString()),
        parcel.readString(),
            parcel.readParcelable(IntercomCall::class.java.classLoader) ?: throw TypeCastException("null cannot be cast to non-null type com.obtetra.acc_mobile.data.objects.InterCom.IntercomCall")) {

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(gidSite.serverGid)
        parcel.writeString(cameraId)
        parcel.writeParcelable(intercomCall, flags)
    }

    /**
     * Two events are equal when their site server gid and camera id both match. For example, two
     * different calls from the same camera at one site compare equal. Null or any other type gives
     * false.
     */
    override fun equals(otherEvent: Any?): Boolean {
        otherEvent?.let{
            if(it is IntercomCallEvent) {
                if (this.gidSite.serverGid == it.gidSite.serverGid && this.cameraId == it.cameraId) {
                    return true
                }
            }
        }
        return false
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IntercomCallEvent> {
        override fun createFromParcel(parcel: Parcel): IntercomCallEvent {
            return IntercomCallEvent(parcel)
        }

        override fun newArray(size: Int): Array<IntercomCallEvent?> {
            return arrayOfNulls(size)
        }
    }
}
