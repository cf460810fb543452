// Stand-in for Play services' RemoteCall: runs a call on a connected client and completes the task.
package com.google.android.gms.common.api.internal

fun interface j_2 {
    fun accept(client: Any?, source: Any?)
}
