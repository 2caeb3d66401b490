/*
 * Carries one step of a profile fetch across a binder as a Parcelable. writeToParcel and CREATOR
 * must agree field by field: action, then progress, then max.
 */
package com.pelvarel.vpn.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Progress of a profile fetch, sent to an IFetchObserver.
 */
data class FetchStatus(val action: String, val progress: Int, val max: Int) : Parcelable {
    /**
     * This write order is the wire format. createFromParcel reads the fields back in exactly this
     * order, so reordering either side swaps or corrupts values.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(action)
        dest.writeInt(progress)
        dest.writeInt(max)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FetchStatus> {
            // action was written from a non-null String, which is what the !! on readString relies
            // on for parcels built by writeToParcel.
            override fun createFromParcel(parcel: Parcel) =
                FetchStatus(parcel.readString()!!, parcel.readInt(), parcel.readInt())

            override fun newArray(size: Int) = arrayOfNulls<FetchStatus>(size)
        }
    }
}
