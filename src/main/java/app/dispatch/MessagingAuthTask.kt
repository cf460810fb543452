/*
 * Runs one of two jobs, chosen by the constructor used. Mode 0 sets up the notification proxy
 * delegate and always completes its TaskCompletionSource. Mode 1 fetches an ID token for the
 * signed-in user of a named Firebase app and reports a Result to the callback. Fields are typed
 * Any and cast back in run according to mode.
 */
package app.dispatch

import android.app.NotificationManager
import android.content.Context
import android.os.Binder
import android.util.Log
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth

/**
 * Mode 0 configures the proxy notification delegate, mode 1 fetches the
 * current user's ID token and reports it to the callback.
 */
class MessagingAuthTask : Runnable {
    @JvmField
    val mode: Int
    @JvmField
    val context: Any
    @JvmField
    val forced: Boolean
    @JvmField
    val callback: Any

    constructor(context: Context, forced: Boolean, callback: TaskCompletionSource<*>) {
        this.mode = 0
        this.context = context
        this.forced = forced
        this.callback = callback
    }

    constructor(context: authbridge.AuthAppRef, callback: authbridge.ResultCallback, forced: Boolean) {
        this.mode = 1
        this.context = context
        this.callback = callback
        this.forced = forced
    }

    override fun run() {
        when (mode) {
            0 -> {
                val context = context as Context
                val callback = callback as TaskCompletionSource<Any?>
                try {
                    // Only a caller with the app's own uid proceeds. Any other caller is logged
                    // and the method returns, while the finally still completes the task.
                    if (Binder.getCallingUid() != context.applicationInfo.uid) {
                        Log.e("FirebaseMessaging", "error configuring notification delegate for package " + context.packageName)
                        return
                    }
                    android.support.v4.media.session.b_2.G(context).edit()
                        .putBoolean("proxy_notification_initialized", true)
                        .apply()
                    val nm = context.getSystemService(NotificationManager::class.java)!!
                    // When forced, the proxy is enabled. Otherwise it is disabled only if the
                    // current delegate is the Play services package, and any other delegate is
                    // left in place.
                    if (forced) {
                        NotificationDelegates.enableProxy(nm)
                    } else if ("com.google.android.gms" == nm.notificationDelegate) {
                        NotificationDelegates.disableProxy(nm)
                    }
                } finally {
                    // The task is completed on every path, including the early return and any
                    // exception.
                    callback.trySetResult(null)
                }
            }
            else -> {
                val bridge = context as authbridge.AuthAppRef
                val callback = callback as authbridge.ResultCallback
                val app = firebaseapps.AppLookup.byName(bridge.appName)
                val firebaseAuth = FirebaseAuth.getInstance(app)
                bridge.tenantId?.let { firebaseAuth.f(it) }
                val user = firebaseAuth.f
                if (user == null) {
                    val error = authbridge.AuthError("NO_CURRENT_USER", "No user currently signed in.", null)
                    callback.invoke(Result.failure(error))
                    return
                }
                try {
                    val authApp = firebaseapps.AppLookup.byName(user.appName)
                    // Tasks.await blocks until the token task finishes, so this must run off the
                    // main thread. Any exception is reported as a failure mapped by toAuthError.
                    val token = Tasks.await(FirebaseAuth.getInstance(authApp).k(user, forced))
                    val map = support.LoadCallback.toTokenDetails(token!!)
                    callback.invoke(Result.success(map))
                } catch (e: Exception) {
                    callback.invoke(Result.failure(utils.Utils.toAuthError(e)))
                }
            }
        }
    }
}
