/*
 * Makes ApiRequest parcelable by writing only its Bundle, so a request crosses a parcel as that
 * Bundle.
 */
package requests

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

// A request to the Play-services service: its data travels as a Bundle.
class ApiRequest(@JvmField val data: Bundle) : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeBundle(data)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ApiRequest> {
            // Reads with this class's loader. A null bundle read from the parcel throws at !!.
            override fun createFromParcel(source: Parcel) = ApiRequest(source.readBundle(ApiRequest::class.java.classLoader)!!)
            override fun newArray(size: Int) = arrayOfNulls<ApiRequest>(size)
        }
    }
}
