// Stand-in for Firebase Auth's FirebaseAuthRegistrar: the component factory that gives an app its FirebaseAuth.
package com.google.firebase.auth

import app.dispatch.MessagingRpc
import components.TypeKey

object FirebaseAuthRegistrar {
    @JvmStatic
    fun `_lambda$getComponents$0`(
        a: TypeKey?, b: TypeKey?, c: TypeKey?, d: TypeKey?, e: TypeKey?, container: MessagingRpc
    ): FirebaseAuth = FirebaseAuth.getInstance(container.app)
}
