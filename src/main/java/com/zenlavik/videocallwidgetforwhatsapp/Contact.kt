/*
 * Contact holds one video-app link for a phone contact, plus the widget size last recorded for it,
 * and can be sent between Android components as a Parcel. The secondary constructor reads fields
 * in exactly the order writeToParcel writes them. The app enum is carried as its name and restored
 * with valueOf.
 */
package com.zenlavik.videocallwidgetforwhatsapp

import android.os.Parcel
import android.os.Parcelable

data class Contact(val id: Long, val uri: String, val name: String,
                   val app: VideoAppTypes, val idInApp: String, var lastWidth: Int = 0,
                   var lastHeight: Int = 0): Parcelable {
    /**
     * Reordering reads here or writes below would shift every later field. A null string throws at
     * the !! check.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!,
        VideoAppTypes.valueOf(parcel.readString()!!),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt()
    )

    companion object CREATOR : Parcelable.Creator<Contact>{
        override fun createFromParcel(parcel: Parcel): Contact {
            return Contact(parcel)
        }

        override fun newArray(size: Int): Array<Contact?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(uri)
        parcel.writeString(name)
        parcel.writeString(app.toString())
        parcel.writeString(idInApp)
        // Zero in either size means no size has been remembered yet.
        parcel.writeInt(lastWidth)
        parcel.writeInt(lastHeight)
    }

    override fun describeContents(): Int {
        return 0
    }
}
