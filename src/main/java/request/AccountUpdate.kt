package request

import com.google.android.gms.common.api.Status
import com.google.android.gms.internal.firebase_auth_api.m0_2

// A "set account info" request: new values, attributes and providers to delete. localId carries the ID token.
class AccountUpdate {
    var localId: String? = null
    var email: String? = null
    var displayName: String? = null
    var photoUrl: String? = null
    var password: String? = null
    val deleteAttributes = m0_2()
    val deleteProviders = m0_2()
}

object StatusUtil {
    // A backend error message as an internal-error status that keeps the message.
    fun toStatus(message: String) = Status(17499, message)
}
