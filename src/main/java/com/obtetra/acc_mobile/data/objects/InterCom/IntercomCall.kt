/*
 * Parcelable wrapper around an intercom state snapshot that also records when it was received, so
 * that time travels with the call across components.
 */
package com.obtetra.acc_mobile.data.objects.InterCom

import android.os.Parcel
import android.os.Parcelable

import com.obtetra.acc_mobile.models.response.IntercomStateInfo

import kotlin.TypeCastException

import org.joda.time.DateTime

data class IntercomCall(val intercomcallInfo : IntercomStateInfo) : Parcelable {

    /**
     * Set at construction and declared outside the primary constructor, so data-class equals,
     * hashCode and copy ignore it, and copy stamps a fresh time.
     */
    var receivedTime : DateTime = DateTime()

    constructor(parcel: Parcel) : this(
        parcel.readParcelable(IntercomStateInfo::class.java.classLoader) ?: throw TypeCastException("null cannot be cast to non-null type com.obtetra.acc_mobile.models.response.IntercomStateInfo")) {
        // Replaces the fresh default with the stored millis, so a Parcel round trip keeps the
        // original receipt time; this must match the order used in writeToParcel.
        receivedTime = DateTime(parcel.readLong())
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(intercomcallInfo, flags)
        parcel.writeLong(receivedTime.millis)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IntercomCall> {
        override fun createFromParcel(parcel: Parcel): IntercomCall {
            return IntercomCall(parcel)
        }

        override fun newArray(size: Int): Array<IntercomCall?> {
            return arrayOfNulls(size)
        }
    }
}
