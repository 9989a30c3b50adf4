/*
 * Holds one selectable list row (id, title, subtitle, selection flag) and implements Parcelable so
 * it can be passed in bundles and intents.
 */
package com.obteren.passwordsafe.adapter.data

import android.os.Parcel
import android.os.Parcelable

data class ElementsItemData(var id: Int = 0, var title: String = "",
                            var subtitle: String = "", var selected: Boolean = false) :
        Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(title)
        dest.writeString(subtitle)
        // The boolean is written as 1 or 0; createFromParcel reads the fields back in this same
        // order and treats any nonzero int as true.
        dest.writeInt(if (selected) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ElementsItemData> {
            override fun createFromParcel(source: Parcel): ElementsItemData {
                return ElementsItemData(source.readInt(), source.readString()!!,
                        source.readString()!!, source.readInt() != 0)
            }

            override fun newArray(size: Int): Array<ElementsItemData?> = arrayOfNulls(size)
        }
    }

}
