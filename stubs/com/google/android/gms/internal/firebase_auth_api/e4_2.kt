// Stand-in for Firebase Auth's account backend ("set account info"): applies an update to the user's record.
package com.google.android.gms.internal.firebase_auth_api

import app.dispatch.MessagingTaskHolder
import request.AccountUpdate

object e4_2 {
    // Answers a kind-4 holder: the user's providers less the deleted ones; deleting one the user lacks fails.
    fun v(update: AccountUpdate?, sink: A?, listener: P_2?, user: n0_2?, token: q0_2?, strings: e4_2?) {
        val holder = MessagingTaskHolder(update, sink, listener, user, token, strings)
        val providers = m0_2(*user!!.f.a.toTypedArray())
        for (id in update!!.deleteProviders.a) {
            if (!providers.a.remove(id)) return holder.zza("NO_SUCH_PROVIDER")
        }
        holder.p(A0_2(providers, null, null, null))
    }
}
