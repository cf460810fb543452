// Stand-in for the Play-services service behind remote.Service: reads a request (code 3), answers on its callback binder.
package com.google.android.gms.common.internal

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import remote.Service
import requests.ApiRequest

class PlayServicesService : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 3) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(Service.DESCRIPTOR)
        val callback = data.readStrongBinder()
        val request = if (data.readInt() != 0) ApiRequest.CREATOR.createFromParcel(data) else null
        val answer = Parcel.obtain()
        // Status 0 with the request's data handled back, or status 10 (developer error) for a missing request.
        if (request == null) {
            answer.writeInt(10)
            answer.writeString("Missing request")
        } else {
            answer.writeInt(0)
            answer.writeBundle(Bundle(request.data))
        }
        answer.setDataPosition(0)
        callback.transact(1, answer, null, IBinder.FLAG_ONEWAY)
        answer.recycle()
        return true
    }
}
