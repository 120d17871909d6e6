/*
 * Holds a response's status string and nested result, mapped from JSON keys by Gson, and lets the
 * object travel in an Android Parcel through the CREATOR companion.
 */
package com.obtetra.acc_mobile.models.response

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class IntercomStateInfo(

    @SerializedName("status")
    var status: String? = null,

    @SerializedName("result")
    var result: IntercomStateResultInfo? = null

) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them; only status is parcelled, so result
     * keeps its null default.
     */
    constructor(parcel: Parcel) : this() {
        status = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(status)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IntercomStateInfo> {
        override fun createFromParcel(parcel: Parcel): IntercomStateInfo {
            return IntercomStateInfo(parcel)
        }

        override fun newArray(size: Int): Array<IntercomStateInfo?> {
            return arrayOfNulls(size)
        }
    }
}
