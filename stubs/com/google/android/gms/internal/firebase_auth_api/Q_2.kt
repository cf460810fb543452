// Stand-in for a Play services string pair: UTC timing (scheme, value) or (package, cert SHA-1).
package com.google.android.gms.internal.firebase_auth_api

import android.content.Context
import java.security.MessageDigest

class Q_2(@JvmField val b: String?, @JvmField val c: String?) {
    @Suppress("DEPRECATION")
    constructor(context: Context?) : this(context!!.packageName, context.packageManager
        .getPackageInfo(context.packageName, 64).signatures?.firstOrNull()?.let { s ->
            MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02X".format(it) }
        })
}
