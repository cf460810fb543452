// Stand-in for Firebase Auth's FirebaseAuth and FirebaseUser: one instance per app, its signed-in user and tenant.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import core.CoreApp

// A signed-in user of an app, with the ID token (JWT) the sign-in backend gave it.
class FirebaseUser(val appName: String, var idToken: String?)

class FirebaseAuth(val app: CoreApp) {
    @JvmField
    var f: FirebaseUser? = null
    var tenantId: String? = null

    fun f(tenantId: String) {
        this.tenantId = tenantId
    }

    // The user's ID token; a user without one fails.
    fun k(user: FirebaseUser, forceRefresh: Boolean): Task<String> =
        user.idToken?.let { Tasks.forResult(it) } ?: Tasks.forException(IllegalStateException("User has no ID token"))

    companion object {
        private val instances = HashMap<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: CoreApp): FirebaseAuth = synchronized(instances) { instances.getOrPut(app.name) { FirebaseAuth(app) } }
    }
}
