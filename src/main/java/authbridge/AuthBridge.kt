package authbridge

// The app and tenant an auth call works on, as the plugin hands them in.
class AuthAppRef(val appName: String, val tenantId: String?)

fun interface ResultCallback {
    fun invoke(result: Result<Any?>)
}

class AuthError(@JvmField val code: String, message: String?, @JvmField val details: Any?) : Exception(message)
