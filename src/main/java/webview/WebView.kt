package webview

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.dispatch.ApiHost
import app.dispatch.DispatchRunnable
import app.dispatch.MessagingTaskHolder
import java.io.DataOutputStream
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import messaging.MessageCodec
import messaging.Messenger

// Instances shared with the Dart side by identifier. A strong reference lasts until the Dart side removes it;
// DispatchRunnable kind 6 releases collected instances, first posted here.
class InstanceRegistry(@JvmField val releaseListener: ApiHost) {
    @JvmField val weakInstances = HashMap<Long, IdentifiedReference>()
    @JvmField val strongInstances = HashMap<Long, Any>()
    @JvmField val referenceIdentifiers = HashMap<IdentifiedReference, Long>()
    @JvmField val referenceQueue = ReferenceQueue<Any>()
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val releaseRunnable = DispatchRunnable(this, 6)
    @JvmField val releaseInterval = 3000L
    @JvmField var stopped = false
    private val identifiers = WeakHashMap<Any, Long>()
    private var nextIdentifier = 65536L

    init {
        handler.postDelayed(releaseRunnable, releaseInterval)
    }

    fun add(instance: Any): Long {
        val id = nextIdentifier++
        val ref = IdentifiedReference(instance, referenceQueue)
        identifiers[instance] = id
        weakInstances[id] = ref
        referenceIdentifiers[ref] = id
        strongInstances[id] = instance
        return id
    }

    // The Dart side dropped the instance: only the weak reference stays.
    fun remove(identifier: Long) {
        strongInstances.remove(identifier)
    }

    fun contains(instance: Any) = identifiers.containsKey(instance)

    fun identifierOf(instance: Any) = identifiers[instance]
}
typealias InstanceManager = InstanceRegistry

class IdentifiedReference(instance: Any, queue: ReferenceQueue<Any>) : WeakReference<Any>(instance, queue)

class InstanceManagerApi(@JvmField val binaryMessenger: Messenger) {
    companion object {
        fun codec() = MessageCodec.INSTANCE
    }
}
typealias MessengerApi = InstanceManagerApi

// Logs a failed removeStrongReference.
class RemovalCallback(kind: Int, private val identifier: Long) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        result.exceptionOrNull()?.let { Log.e("InstanceManager", "Failed to remove Dart strong reference with identifier: $identifier", it) }
    }
}

// The registrar's codec: an instance in its registry is written as its identifier.
class ProxyCodec(private val registrar: MessagingTaskHolder) : MessageCodec() {
    override fun write(out: DataOutputStream, value: Any?) =
        super.write(out, value?.let { (registrar.second as InstanceRegistry).identifierOf(it) } ?: value)
}

class JsChannel(@JvmField val api: Api) {
    class Api(@JvmField val registrar: MessagingTaskHolder)
}

// Runs its sync job's work.
class CallbackTask(private val job: sync.SyncJob, kind: Int) : Runnable {
    override fun run() = job.work.run()
}

typealias PluginHost = plugins.PluginHost
