// Stand-in for Tink's key parts: serialized key value (W0_2), key material type (b2_2), output prefix type (k2_2, e = RAW).
package com.google.android.gms.internal.firebase_auth_api

class W0_2

class b2_2

enum class k2_2 {
    TINK, LEGACY, RAW, CRUNCHY;

    companion object {
        @JvmField val e = RAW
    }
}
