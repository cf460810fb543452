package app.dispatch

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.cloudmessaging.RegistrationService
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import core.CoreApp
import exec.InlineExecutor
import executors.TaskFuture
import futures.FutureBase
import installations.InstallationsClient
import rpc.MessagingApiClient
import java.io.IOException
import java.util.concurrent.Executor

typealias InstanceProvider = providers.ValueProvider

fun interface IntentHandler { fun handleIntent(intent: Intent) }

fun interface ResultSupplier { fun compute(): Any? }

// An intent handed to the messaging service; its task completes once the service is done with it.
class ServiceIntentRequest(@JvmField val intent: Intent) {
    @JvmField val taskSource = TaskCompletionSource<Any?>()
}

class AutoInitSubscriber(@JvmField val autoInit: AutoInit)

// Whether messaging starts its token sync by itself.
class AutoInit(@JvmField val messaging: FirebaseMessaging, @JvmField var enabled: Boolean) {
    fun isEnabled() = enabled
}

class FutureCompleter(@JvmField val future: TaskFuture) {
    fun setFailure(e: Throwable): Boolean {
        val set = FutureBase.ATOMIC_HELPER.casValue(future, null, FutureBase.Failure(e))
        if (set) FutureBase.complete(future)
        return set
    }
}

// Play services as the app's notification delegate, or none.
object NotificationDelegates {
    @JvmStatic fun enableProxy(nm: NotificationManager) = nm.setNotificationDelegate("com.google.android.gms")
    @JvmStatic fun disableProxy(nm: NotificationManager) = nm.setNotificationDelegate(null)
}

class MessagingMetadata(private val context: Context) {
    // Installed Play-services version, 0 when absent.
    fun gmsVersionCode(): Int = modules.ModuleVersions.getLocalVersion(context, "com.google.android.gms")

    companion object { @JvmStatic fun senderId(app: CoreApp): String? = app.options.gcmSenderId }
}

// Asks the registration service for a token of this installation.
class MessagingRpc(@JvmField val app: CoreApp, private val installations: InstallationsClient) {
    fun send(sender: String?, extras: Bundle, installationIdEnabled: Boolean): Task<Bundle> =
        installations.fetchId().continueWith(InlineExecutor(0)) { id ->
            extras.putString("sender", sender)
            extras.putString("appid", id.result as String)
            extras.putBoolean("installation_id_enabled", installationIdEnabled)
            RegistrationService.register(extras)
        }

    companion object {
        // The token in the service's answer; its error otherwise.
        @JvmStatic fun tokenOf(task: Task<*>): String {
            task.exception?.let { throw it }
            val answer = task.result as Bundle
            return answer.getString("registration_id") ?: throw IOException(answer.getString("error"))
        }
    }
}

// Installation-id path: step 1 asks Play services for a token for the id, step 0 takes it out of the answer.
class TokenContinuation(private val holder: MessagingTaskHolder, private val executor: Executor, private val step: Int) :
    Continuation<Any?, Task<Any?>> {
    override fun then(task: Task<Any?>): Task<Any?> {
        if (step == 0) return Tasks.forResult(MessagingRpc.tokenOf(task))
        task.exception?.let { throw it }
        val request = Bundle()
        request.putString("sender", MessagingMetadata.senderId(holder.second as CoreApp))
        request.putString("appid", task.result as String)
        return Tasks.call(executor) { (holder.first as MessagingApiClient).register(request) }
    }
}

class RpcContinuation(rpc: MessagingRpc, kind: Int) : Continuation<Bundle, String> {
    override fun then(task: Task<Bundle>): String = MessagingRpc.tokenOf(task)
}
