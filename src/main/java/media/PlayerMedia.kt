package media

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import app.dispatch.DispatchRunnable
import app.dispatch.DispatchRunnable2
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

fun interface ValueConsumer { fun accept(value: Any?) }

/** Receives each event of a [ListenerRegistry] with its flag. */
fun interface EventListener { fun onEvent(flag: Int, event: Any) }

/** The listener set; events queued are delivered, in order, with the next one sent. */
class ListenerRegistry : CopyOnWriteArrayList<EventListener>() {
    private val queued = ArrayDeque<Pair<Int, Any>>()

    @Synchronized fun queueEvent(flag: Int, event: Any) { queued.add(flag to event) }

    @Synchronized fun sendEvent(flag: Int, event: Any) {
        queueEvent(flag, event)
        while (queued.isNotEmpty()) queued.removeFirst().let { (f, e) -> forEach { it.onEvent(f, e) } }
    }

    fun release() = clear()
}

class HandlerWrapper(@JvmField val looperHandler: Handler) {
    val handler get() = looperHandler
    fun post(runnable: Runnable) = looperHandler.post(runnable)
}
typealias HandlerHandle = HandlerWrapper

/** Hands [value] to the listener of [target]: kind 0 an [AudioSessionState], else a [StateMirror]. */
class StateUpdate(@JvmField val target: Any, @JvmField val value: Any?, @JvmField val kind: Int) : Runnable {
    override fun run() = (if (kind == 0) (target as AudioSessionState).listener else (target as StateMirror).listener).accept(value)
}
typealias ValueUpdate = StateUpdate

class AudioSessionState(@JvmField val handler: HandlerWrapper, @JvmField val listener: ValueConsumer) {
    @JvmField var audioSessionId = 0
}

class StateMirror(@JvmField var value: Any?, @JvmField val handlerHandle: HandlerHandle, @JvmField val listener: ValueConsumer)

typealias Signal = android.os.ConditionVariable

/** Watches the network type; made, it starts registering its receiver (DispatchRunnable2 kind 19). */
class NetworkTypeWatcher(context: Context, @JvmField val executor: Executor) {
    @JvmField val listeners = CopyOnWriteArrayList<WeakReference<NetworkListener>>()
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var type = 0

    init { executor.execute(DispatchRunnable2(19, this, context)) }

    fun networkType() = type

    // Keeps the type and tells each live listener on the main thread; cleared ones are dropped.
    fun updateNetworkType(networkType: Int) {
        type = networkType
        for (ref in listeners) {
            if (ref.get() == null) listeners.remove(ref) else mainHandler.post(DispatchRunnable(NetworkCallbackRef(this, ref), 19))
        }
    }
}

class NetworkCallbackRef(@JvmField val monitor: NetworkTypeWatcher, @JvmField val listenerRef: WeakReference<NetworkListener>)

class NetworkListener(@JvmField val meter: BandwidthMeter)

class DisplayInfoCallback(private val watcher: NetworkTypeWatcher) : TelephonyCallback(), TelephonyCallback.DisplayInfoListener {
    // 5G non-standalone (override types NR_NSA, NR_NSA_MMWAVE, NR_ADVANCED) is type 10, else 4G (5).
    override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) =
        watcher.updateNetworkType(if (info.overrideNetworkType in 3..5) 10 else 5)
}

class BandwidthSample(@JvmField val elapsedMs: Int, @JvmField val bytes: Long, @JvmField val bitrateEstimate: Long)

/** Bandwidth meter state; [initialEstimates] maps a network type to its first bitrate estimate. */
class BandwidthMeter(@JvmField val context: Context?, private val initialEstimates: Map<Int, Long>, @JvmField val resetOnNetworkChange: Boolean) {
    @JvmField var networkType = 0
    @JvmField var countryCode: String? = null
    @JvmField var bitrateEstimate = 0L
    @JvmField var streamCount = 0
    @JvmField var sampleStartMs = 0L
    @JvmField var sampleBytes = 0L
    @JvmField var totalBytes = 0L
    @JvmField var totalElapsedMs = 0L
    @JvmField val percentile = SlidingPercentile()
    @JvmField val listeners = ListenerRegistry()

    fun initialBitrateEstimate(networkType: Int) = initialEstimates[networkType] ?: initialEstimates[0] ?: 1_000_000L

    fun notifyBandwidthSample(elapsedMs: Int, bytes: Long, bitrateEstimate: Long) =
        listeners.sendEvent(0, BandwidthSample(elapsedMs, bytes, bitrateEstimate))
}

class SlidingPercentile {
    @JvmField val samples = ArrayList<Any>()
    @JvmField var currentSortOrder = -1
    @JvmField var nextSampleIndex = 0
    @JvmField var totalWeight = 0
}

class LockController(@JvmField val lockHolder: Any)
