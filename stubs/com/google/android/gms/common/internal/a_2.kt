// Stand-in for Play services' BaseGmsClient: a client connected to a Play-services service.
package com.google.android.gms.common.internal

import android.os.IInterface

abstract class a_2 {
    // The connected service's interface.
    abstract fun i(): IInterface
}
