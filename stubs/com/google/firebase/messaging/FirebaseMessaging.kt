// Stand-in for Firebase Messaging's FirebaseMessaging: l() (start the token sync) counts its calls.
package com.google.firebase.messaging

class FirebaseMessaging {
    @JvmField var syncStarts = 0

    fun l() { syncStarts++ }
}
