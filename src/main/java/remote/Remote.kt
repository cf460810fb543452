package remote

import android.content.Context
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.tasks.TaskCompletionSource

// The Play-services API a request is made on.
class ApiClient(context: Context?) : com.google.android.gms.common.api.i(context, null, null, null, null)

// A client connected to the Play-services service through its binder.
class ServiceClient(private val binder: IBinder) : com.google.android.gms.common.internal.a_2() {
    override fun i(): IInterface = Service(binder)
}

open class ServiceProxy(private val remote: IBinder, @JvmField val descriptor: String) : IInterface {
    override fun asBinder() = remote

    // One-way call: the answer comes back through the binder written into the parcel.
    fun transact(data: Parcel, code: Int) {
        try {
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY)
        } finally {
            data.recycle()
        }
    }
}

class Service(remote: IBinder) : ServiceProxy(remote, DESCRIPTOR) {
    companion object {
        const val DESCRIPTOR = "remote.Service"
    }
}

// Completes the task from the service's answer: status 0 and a Bundle, or a status and its message.
class ResultBinder(private val source: TaskCompletionSource<Any?>, val kind: Int) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        val status = data.readInt()
        if (status == 0) source.setResult(data.readBundle(javaClass.classLoader))
        else source.setException(Exception("Status $status: " + data.readString()))
        return true
    }
}

object ParcelUtils {
    const val FLAGS = 0

    @JvmStatic
    fun writeParcelable(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, FLAGS)
        }
    }
}
