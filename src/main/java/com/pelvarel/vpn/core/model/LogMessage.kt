/*
 * Carries one service log line across a binder as a Parcelable. writeToParcel and CREATOR must
 * keep level, message and time in the same order, or fields come back swapped.
 */
package com.pelvarel.vpn.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One line of the service log, sent to an ILogObserver.
 */
data class LogMessage(val level: String, val message: String, val time: Long) : Parcelable {
    /**
     * The order here is the wire format that createFromParcel reads back: two strings, then the
     * long time.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(level)
        dest.writeString(message)
        dest.writeLong(time)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LogMessage> {
            // Both strings were written from non-null properties, which is what the two !!
            // assertions rely on.
            override fun createFromParcel(parcel: Parcel) =
                LogMessage(parcel.readString()!!, parcel.readString()!!, parcel.readLong())

            override fun newArray(size: Int) = arrayOfNulls<LogMessage>(size)
        }
    }
}
